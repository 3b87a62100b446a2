/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.ILoadingLayout
 * (chrisbanes/Android-PullToRefresh), written from this app's callers: ContentFrame sets the
 * pull, release and refreshing labels of the header and footer through getLoadingLayoutProxy().
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	/** 下拉/上拉时显示的文字 */
	public void setPullLabel(CharSequence pullLabel);

	/** 正在刷新时显示的文字 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/** 拉过阈值、松开即刷新时显示的文字 */
	public void setReleaseLabel(CharSequence releaseLabel);
}
