/*
 * Stand-in for SlidingMenu's com.slidingmenu.lib.SlidingMenu (jfeinstein10/SlidingMenu), written from this
 * app's callers (MainActivity): a FrameLayout holding the menu ("behind", setMenu, setBehindWidth wide) under
 * the activity's content ("above", taken over by attachToActivity). showMenu/showContent/toggle slide the
 * content sideways by the behind width; a horizontal drag opens or closes the menu as the touch modes allow,
 * except when it starts in an ignored view. The constants keep the library's values (the app passes 0 and 1).
 */
package com.slidingmenu.lib;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** 菜单在左边 */
	public static final int LEFT = 0;
	/** 菜单在右边 */
	public static final int RIGHT = 1;

	/** attachToActivity: 连同标题栏在内的整个窗口一起滑动 */
	public static final int SLIDING_WINDOW = 0;
	/** attachToActivity: 只滑动 android.R.id.content 里的内容 */
	public static final int SLIDING_CONTENT = 1;

	/** 只在边缘(margin)按下才可拖动 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 任意位置按下都可拖动 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 不能拖动 */
	public static final int TOUCHMODE_NONE = 2;

	/** TOUCHMODE_MARGIN 时边缘的宽度(dp) */
	private static final int MARGIN_DP = 48;
	/** 菜单未完全打开时叠在菜单上的暗度 */
	private static final float FADE_DEGREE = 0.33f;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final List<View> mIgnoredViews = new ArrayList<View>();
	private final int mTouchSlop;
	private final int mMarginWidth;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mTouchModeBehind = TOUCHMODE_MARGIN;
	private int mBehindWidth;
	private boolean mFadeEnabled = true;
	private float mBehindScrollScale = 0.33f;

	private boolean mMenuShowing;
	/** 内容当前滑开的距离,0..mBehindWidth */
	private float mOffset;

	private boolean mGestureAllowed;
	private boolean mDragging;
	private float mDownX, mDownY;
	private float mDragStartX, mDragStartOffset;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_DP * density);
		mBehindWidth = (int) (240 * density);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyOffset(0);
	}

	public void setMode(int mode) {
		mMode = mode;
		((LayoutParams) mBehind.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		mBehind.requestLayout();
		applyOffset(mOffset);
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setTouchModeBehind(int touchMode) {
		mTouchModeBehind = touchMode;
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
		applyOffset(mMenuShowing ? width : 0);
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
		applyOffset(mOffset);
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		applyOffset(mOffset);
	}

	/** 菜单布局 */
	public void setMenu(int layoutResId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, false));
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 把 activity 的内容放到本控件的上层,菜单在下层,本控件取代它在窗口中的位置。
	 * SLIDING_WINDOW: DecorView 的子控件(含标题栏);SLIDING_CONTENT: android.R.id.content 的子控件。
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// No check is made that this view already has a parent, while the library throws
		// IllegalStateException when the menu is attached a second time.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		if (background != 0)
			mAbove.setBackgroundResource(background);

		if (slideStyle == SLIDING_WINDOW) {
			ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
			View decorChild = decor.getChildAt(0);
			ViewGroup.LayoutParams lp = decorChild.getLayoutParams();
			decor.removeView(decorChild);
			mAbove.addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			decor.addView(this, 0, lp);
		} else {
			ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
			// Every child is moved under the content layer, whereas the library moves only the
			// first child of android.R.id.content.
			while (contentParent.getChildCount() > 0) {
				View child = contentParent.getChildAt(0);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				contentParent.removeViewAt(0);
				mAbove.addView(child, lp);
			}
			contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void showMenu() {
		mMenuShowing = true;
		// The offset jumps at once, while the library's showMenu, showContent and toggle animate
		// the slide by default.
		applyOffset(mBehindWidth);
	}

	public void showContent() {
		mMenuShowing = false;
		applyOffset(0);
	}

	public void toggle() {
		if (mMenuShowing)
			showContent();
		else
			showMenu();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/** 在这些控件里按下不会拖动菜单 */
	public void addIgnoredView(View v) {
		if (!mIgnoredViews.contains(v))
			mIgnoredViews.add(v);
	}

	public void removeIgnoredView(View v) {
		mIgnoredViews.remove(v);
	}

	/** 内容滑开 offset(0..behindWidth),菜单只在露出时可见 */
	private void applyOffset(float offset) {
		mOffset = offset;
		int dir = mMode == RIGHT ? -1 : 1;
		mAbove.setTranslationX(dir * offset);
		mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		mBehind.setTranslationX(dir * (offset - mBehindWidth) * mBehindScrollScale);
		float open = mBehindWidth > 0 ? offset / mBehindWidth : 0;
		// Fading lowers the menu's alpha, so whatever lies under it shows through, whereas the
		// library draws a black overlay whose strength setFadeDegree sets.
		mBehind.setAlpha(mFadeEnabled ? 1 - FADE_DEGREE * (1 - open) : 1);
	}

	/** x 是否落在(已滑开的)内容上 */
	private boolean isOnContent(float x) {
		if (mMode == RIGHT)
			return x <= getWidth() - mOffset;
		return x >= mOffset;
	}

	private boolean isInIgnoredView(MotionEvent ev) {
		int[] me = new int[2];
		getLocationInWindow(me);
		int x = (int) ev.getX() + me[0];
		int y = (int) ev.getY() + me[1];
		int[] loc = new int[2];
		for (View v : mIgnoredViews) {
			if (v == null || !v.isShown())
				continue;
			v.getLocationInWindow(loc);
			if (x >= loc[0] && x < loc[0] + v.getWidth() && y >= loc[1] && y < loc[1] + v.getHeight())
				return true;
		}
		return false;
	}

	/** 按下的位置是否可以开始拖动 */
	private boolean touchAllowed(MotionEvent ev) {
		float x = ev.getX();
		if (mMenuShowing) {
			if (isOnContent(x))
				return true;
			return mTouchModeBehind == TOUCHMODE_FULLSCREEN;
		}
		if (isInIgnoredView(ev))
			return false;
		switch (mTouchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return mMode == RIGHT ? x >= getWidth() - mMarginWidth : x <= mMarginWidth;
		default:
			return false;
		}
	}

	private void startGesture(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		mGestureAllowed = touchAllowed(ev);
	}

	/** 水平方向、朝打开(菜单关着)或关闭(菜单开着)的方向拖过 touchSlop 时开始拖动 */
	private void checkDragStart(MotionEvent ev) {
		if (!mGestureAllowed || mDragging)
			return;
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy))
			return;
		float towardsOpen = mMode == RIGHT ? -dx : dx;
		if ((!mMenuShowing && towardsOpen > 0) || (mMenuShowing && towardsOpen < 0)) {
			mDragging = true;
			mDragStartX = mDownX;
			mDragStartOffset = mOffset;
		}
	}

	private void dragTo(MotionEvent ev) {
		float dx = ev.getX() - mDragStartX;
		float offset = mDragStartOffset + (mMode == RIGHT ? -dx : dx);
		applyOffset(Math.max(0, Math.min(mBehindWidth, offset)));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			// 菜单打开时,点在露出的内容上由本控件处理(收起菜单)
			return mMenuShowing && isOnContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			return mDragging;
		default:
			return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return mGestureAllowed;
		case MotionEvent.ACTION_MOVE:
			checkDragStart(ev);
			if (mDragging)
				dragTo(ev);
			return mGestureAllowed;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				dragTo(ev);
				mDragging = false;
				// Release settles only on whether more than half the menu is showing, while the
				// library also weighs fling velocity.
				if (mOffset > mBehindWidth / 2f)
					showMenu();
				else
					showContent();
			} else if (mMenuShowing && isOnContent(ev.getX()) && isOnContent(mDownX)) {
				showContent();
			}
			return true;
		}
		return false;
	}
}
