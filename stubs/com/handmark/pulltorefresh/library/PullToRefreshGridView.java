/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshGridView
 * (chrisbanes/Android-PullToRefresh), written from this app's callers (JifenContentFrame, CollectActivity,
 * SearchActivity and their layouts): a PullToRefreshBase around a GridView made with the layout's
 * attributes (android:numColumns, spacings, ... apply to the grid).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gv = new GridView(context, attrs);
		// 不与外层共用布局里的 id
		gv.setId(android.R.id.list);
		return gv;
	}
}
