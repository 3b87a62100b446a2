/*
 * An AdapterView that holds only the child for the current position, swaps it in setSelection, and
 * turns horizontal drags into page changes. Once a move passes the touch slop, it claims the
 * gesture from its parent and slides its content with the finger. On release it snaps back and
 * moves one page if the drag was longer than a quarter of the width. Each selection notifies the
 * attached FlowIndicator, which also reads the side-buffer count the owner sets here.
 */
package com.prinotix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.prinotix.imp.FlowIndicator;

/**
 * 一次显示适配器中的一个View，左右滑动切换到上一个/下一个。
 */
public class ViewFlow extends AdapterView<Adapter> {
	private Adapter mAdapter;
	private View mCurrentView;
	private int mCurrentPosition = 0;
	/**
	 * Only stored for the indicator; it does not affect paging or clamping here.
	 */
	private int mSideBuffer = 0;
	private FlowIndicator mIndicator;
	private int mTouchSlop;
	private float mDownX;
	private boolean mDragging = false;

	public interface ViewSwitchListener {
		/**
		 * 切换到新的View时调用
		 * 
		 * @param view 当前显示的View
		 * @param position 它在适配器中的位置
		 */
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context) {
		super(context);
		init(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		// Clearing the old view keeps the new adapter from receiving it as a convertView in
		// setSelection.
		mCurrentView = null;
		removeAllViewsInLayout();
		requestLayout();
		setSelection(initialPosition);
	}

	/** 实际图片张数（无限循环的适配器由它给出指示点的个数） */
	public void setmSideBuffer(int sideBuffer) {
		// Must be set before the indicator draws, or the dot count stays 0.
		mSideBuffer = sideBuffer;
	}

	public int getmSideBuffer() {
		return mSideBuffer;
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		// The indicator must be non-null; it is synced with the current position at once.
		mIndicator = flowIndicator;
		mIndicator.setViewFlow(this);
	}

	@Override
	public View getSelectedView() {
		return mCurrentView;
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentPosition;
	}

	@Override
	public void setSelection(int position) {
		// A null or empty adapter leaves the current view and position unchanged, and the
		// indicator is not notified.
		if (mAdapter == null || mAdapter.getCount() <= 0)
			return;
		// Clamps into range: with 5 items, 9 becomes 4 and -2 becomes 0.
		position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		mCurrentPosition = position;
		// The current view is offered as convertView; if the adapter returns that same view, it is
		// rebound in place and not re-added.
		View view = mAdapter.getView(position, mCurrentView, this);
		if (view != mCurrentView) {
			removeAllViewsInLayout();
			LayoutParams p = view.getLayoutParams();
			// Views without layout params fill the ViewFlow.
			if (p == null)
				p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Adding in layout does not request a layout pass; the explicit requestLayout below
			// does that once.
			addViewInLayout(view, -1, p, true);
			mCurrentView = view;
		}
		requestLayout();
		invalidate();
		// The indicator is notified even when the position did not change.
		if (mIndicator != null)
			mIndicator.onSwitched(mCurrentView, mCurrentPosition);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		if (mCurrentView != null) {
			// The child is measured under the parent's spec to find the desired size, then
			// measured again at exactly the final size so it fills the view.
			mCurrentView.measure(widthMeasureSpec, heightMeasureSpec);
			width = mCurrentView.getMeasuredWidth();
			height = mCurrentView.getMeasuredHeight();
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
		if (mCurrentView != null)
			mCurrentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child covers the whole view from its own origin.
		if (mCurrentView != null)
			mCurrentView.layout(0, 0, r - l, b - t);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfMoved(ev.getX());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Returns true only once a drag has started, so taps and small moves still reach the
		// child.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfMoved(x);
			// Scrolling by mDownX - x moves the content with the finger; a finger moving left
			// gives a positive scroll.
			if (mDragging)
				scrollTo((int) (mDownX - x), 0);
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				float dx = x - mDownX;
				// The content snaps back before switching, so the new page appears unshifted.
				scrollTo(0, 0);
				mDragging = false;
				// With integer division, a 1080 px width gives a threshold of 270 px: dx = -300
				// moves to the next page, and dx = 200 stays.
				if (dx < -getWidth() / 4)
					switchTo(mCurrentPosition + 1);
				else if (dx > getWidth() / 4)
					switchTo(mCurrentPosition - 1);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			scrollTo(0, 0);
			mDragging = false;
			break;
		}
		// Always consuming keeps the later events of the gesture coming here.
		return true;
	}

	private void startDragIfMoved(float x) {
		if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
			mDragging = true;
			// Stops a scrolling parent from taking the gesture once the horizontal drag has
			// started.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void switchTo(int position) {
		// Positions past either end are ignored, so paging stops at the first and last item
		// without wrapping.
		if (mAdapter != null && position >= 0 && position < mAdapter.getCount())
			setSelection(position);
	}
}
