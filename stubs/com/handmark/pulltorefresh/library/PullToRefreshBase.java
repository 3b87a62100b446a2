/*
 * Stand-in for Android-PullToRefresh's com.handmark.pulltorefresh.library.PullToRefreshBase
 * (chrisbanes/Android-PullToRefresh), written from this app's callers (ContentFrame, JifenContentFrame,
 * CollectActivity, SearchActivity): a vertical LinearLayout holding a header label, the refreshable view
 * and a footer label; Mode, OnRefreshListener2, setMode/getMode, getRefreshableView, onRefreshComplete,
 * getLoadingLayoutProxy(start, end). A vertical drag down while the view is at its top (or up while it is
 * at its end), as far as the Mode allows, shows the pull label, then the release label past a threshold;
 * releasing there shows the refreshing label and calls the listener until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the library, whose header and footer hold an image and text and slide the content with
 * the finger, this stub shows only a text label above or below the view and never moves the
 * content.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 允许从哪一端拉动刷新 */
	public static enum Mode {
		/**
		 * This Mode lacks the library's MANUAL_REFRESH_ONLY value and its deprecated aliases.
		 */
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public static interface OnRefreshListener2<V extends View> {
		/** 在顶端下拉并松开 */
		public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		/** 在末端上拉并松开 */
		public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	/** 拉过这个距离(dp)松开才刷新 */
	private static final int PULL_THRESHOLD_DP = 64;

	private static final int EDGE_NONE = 0;
	private static final int EDGE_START = 1;
	private static final int EDGE_END = 2;

	private final T mRefreshableView;
	private final LoadingLabel mHeaderLabel;
	private final LoadingLabel mFooterLabel;
	private final int mTouchSlop;
	private final int mPullThreshold;

	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mOnRefreshListener2;

	private boolean mGestureStarted;
	private float mInitialX, mInitialY;
	private int mPullingEdge = EDGE_NONE;
	private int mRefreshingEdge = EDGE_NONE;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(VERTICAL);
		// 布局里的 padding 交给内部的列表(它也拿到 attrs)
		setPadding(0, 0, 0, 0);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = getResources().getDisplayMetrics().density;
		mPullThreshold = (int) (PULL_THRESHOLD_DP * density);

		mHeaderLabel = new LoadingLabel(context, "下拉刷新", "松开刷新", "正在刷新...");
		mFooterLabel = new LoadingLabel(context, "上拉加载更多", "松开加载更多", "正在加载...");
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setVisibility(View.VISIBLE);

		addView(mHeaderLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooterLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** 创建被包住的可刷新控件(ListView / GridView),attrs 为布局中的属性 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 是否已在顶端,可以下拉 */
	protected abstract boolean isReadyForPullStart();

	/** 是否已在末端,可以上拉 */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	/**
	 * Only OnRefreshListener2 is accepted here; the library also has an overload for its
	 * single-callback OnRefreshListener.
	 */
	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshingEdge != EDGE_NONE;
	}

	/** 刷新结束:收起头部/底部的文字 */
	public final void onRefreshComplete() {
		// The labels are hidden at once, whereas the library animates the header or footer back
		// out of view.
		mRefreshingEdge = EDGE_NONE;
		mHeaderLabel.hide();
		mFooterLabel.hide();
	}

	/** 头部(includeStart)和/或底部(includeEnd)的文字设置 */
	public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
		return new ILoadingLayout() {
			@Override
			public void setPullLabel(CharSequence pullLabel) {
				if (includeStart)
					mHeaderLabel.setPullLabel(pullLabel);
				if (includeEnd)
					mFooterLabel.setPullLabel(pullLabel);
			}

			@Override
			public void setRefreshingLabel(CharSequence refreshingLabel) {
				if (includeStart)
					mHeaderLabel.setRefreshingLabel(refreshingLabel);
				if (includeEnd)
					mFooterLabel.setRefreshingLabel(refreshingLabel);
			}

			@Override
			public void setReleaseLabel(CharSequence releaseLabel) {
				if (includeStart)
					mHeaderLabel.setReleaseLabel(releaseLabel);
				if (includeEnd)
					mFooterLabel.setReleaseLabel(releaseLabel);
			}
		};
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPullingEdge == EDGE_NONE)
				checkPullStart(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPullingEdge == EDGE_NONE)
				mGestureStarted = false;
			break;
		}
		return mPullingEdge != EDGE_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return mMode != Mode.DISABLED && mRefreshingEdge == EDGE_NONE;
		case MotionEvent.ACTION_MOVE:
			if (!mGestureStarted)
				return false;
			if (mPullingEdge == EDGE_NONE)
				checkPullStart(ev);
			if (mPullingEdge != EDGE_NONE)
				updatePull(ev);
			return true;
		case MotionEvent.ACTION_UP:
			if (!mGestureStarted)
				return false;
			if (mPullingEdge == EDGE_NONE)
				checkPullStart(ev);
			if (mPullingEdge != EDGE_NONE)
				finishPull(ev);
			mGestureStarted = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mPullingEdge != EDGE_NONE) {
				mPullingEdge = EDGE_NONE;
				resetLabels();
			}
			mGestureStarted = false;
			return true;
		}
		return false;
	}

	private void startGesture(MotionEvent ev) {
		mGestureStarted = true;
		mInitialX = ev.getX();
		mInitialY = ev.getY();
		mPullingEdge = EDGE_NONE;
	}

	/** 竖直方向拖动超过 touchSlop 时,按方向、Mode 和列表位置决定是否开始拉动 */
	private void checkPullStart(MotionEvent ev) {
		if (!mGestureStarted || mRefreshingEdge != EDGE_NONE)
			return;
		float dx = ev.getX() - mInitialX;
		float dy = ev.getY() - mInitialY;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx))
			return;
		if (dy > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
			mPullingEdge = EDGE_START;
			mHeaderLabel.showPull();
		} else if (dy < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
			mPullingEdge = EDGE_END;
			mFooterLabel.showPull();
		}
	}

	private float pullDistance(MotionEvent ev) {
		float dy = ev.getY() - mInitialY;
		return mPullingEdge == EDGE_START ? dy : -dy;
	}

	private void updatePull(MotionEvent ev) {
		LoadingLabel label = mPullingEdge == EDGE_START ? mHeaderLabel : mFooterLabel;
		if (pullDistance(ev) >= mPullThreshold)
			label.showRelease();
		else
			label.showPull();
	}

	private void finishPull(MotionEvent ev) {
		int edge = mPullingEdge;
		boolean refresh = pullDistance(ev) >= mPullThreshold;
		mPullingEdge = EDGE_NONE;
		if (!refresh) {
			resetLabels();
			return;
		}
		mRefreshingEdge = edge;
		if (edge == EDGE_START) {
			mHeaderLabel.showRefreshing();
			if (mOnRefreshListener2 != null)
				mOnRefreshListener2.onPullDownToRefresh(this);
		} else {
			mFooterLabel.showRefreshing();
			if (mOnRefreshListener2 != null)
				mOnRefreshListener2.onPullUpToRefresh(this);
		}
	}

	private void resetLabels() {
		if (mRefreshingEdge != EDGE_START)
			mHeaderLabel.hide();
		if (mRefreshingEdge != EDGE_END)
			mFooterLabel.hide();
	}

	/** 头部/底部的提示文字 */
	private static class LoadingLabel extends TextView {
		private static final int HIDDEN = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

		private CharSequence mPullLabel, mReleaseLabel, mRefreshingLabel;
		private int mState = HIDDEN;

		LoadingLabel(Context context, CharSequence pull, CharSequence release, CharSequence refreshing) {
			super(context);
			mPullLabel = pull;
			mReleaseLabel = release;
			mRefreshingLabel = refreshing;
			int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			setGravity(Gravity.CENTER);
			setVisibility(View.GONE);
		}

		void setPullLabel(CharSequence label) {
			mPullLabel = label;
			show(mState);
		}

		void setReleaseLabel(CharSequence label) {
			mReleaseLabel = label;
			show(mState);
		}

		void setRefreshingLabel(CharSequence label) {
			mRefreshingLabel = label;
			show(mState);
		}

		void showPull() {
			show(PULL);
		}

		void showRelease() {
			show(RELEASE);
		}

		void showRefreshing() {
			show(REFRESHING);
		}

		void hide() {
			show(HIDDEN);
		}

		private void show(int state) {
			mState = state;
			switch (state) {
			case PULL:
				setText(mPullLabel);
				break;
			case RELEASE:
				setText(mReleaseLabel);
				break;
			case REFRESHING:
				setText(mRefreshingLabel);
				break;
			}
			setVisibility(state == HIDDEN ? View.GONE : View.VISIBLE);
		}
	}
}
