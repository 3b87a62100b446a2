/*
 * Advances the slides on a main-looper timer and stops the timer while detached. It also tells an
 * optional outer ViewPager not to intercept touches while a finger is on the flow.
 */
package com.prinotix.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 广告轮播：自动播放，手指在上面时外层的ViewPager不抢滑动。
 */
public class MyViewFlow extends ViewFlow {
	private ViewPager mViewPager;
	private long mTimeSpan = 3000;
	private boolean mAutoFlowStarted = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Moves one slide forward and wraps around: with 3 slides, position 2 goes to 0. It reposts
	 * itself even when the adapter is null or empty, so the timer keeps running until removed.
	 */
	private final Runnable mAutoFlow = new Runnable() {
		@Override
		public void run() {
			if (getAdapter() != null && getAdapter().getCount() > 0)
				setSelection((getSelectedItemPosition() + 1) % getAdapter().getCount());
			mHandler.postDelayed(this, mTimeSpan);
		}
	};

	public MyViewFlow(Context context) {
		super(context);
	}

	public MyViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		mAutoFlowStarted = true;
		// Removing any queued run first keeps repeated calls from starting several chains that
		// would each advance the slides.
		mHandler.removeCallbacks(mAutoFlow);
		mHandler.postDelayed(mAutoFlow, mTimeSpan);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The started flag is never cleared on detach, so a flow started once resumes its timer
		// whenever it is attached again.
		if (mAutoFlowStarted)
			startAutoFlowTimer();
	}

	/** 离开窗口 (页面关闭) 时停止自动播放 */
	@Override
	protected void onDetachedFromWindow() {
		// Without this, the handler would keep advancing a flow that is no longer on screen.
		mHandler.removeCallbacks(mAutoFlow);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mViewPager != null) {
			// ACTION_MASK strips the pointer index, so multi-touch DOWN and MOVE codes match the
			// same cases.
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// On DOWN or MOVE the parent pager is blocked from taking over the swipe. UP or
				// CANCEL releases it, so the pager can swipe again afterwards.
				mViewPager.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mViewPager.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
