/*
 * Drives the points-shop screen under Robolectric against the local test site held in site. The
 * first test waits for three tabs and finds the first tab's content fragment through the fragment
 * manager. It then checks the grid's first page and a pull-up page, clicks an item and the right
 * header button, and reads the intents they start. A second test stops the site and fakes a
 * downward drag to check that a failed refresh ends and replaces the grid with the message view. A
 * third test switches pages before the first tab has settled.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.JifenShopActivity;
import com.prinotix.juanpi000.QianDaoActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.JifenContentFrame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** 积分商城: 标签, 商品网格 (上拉翻页), 商品打开浏览器, 右上角打开签到 */
public class JifenShopTest extends SiteTest {

	@Test
	public void tabsGridPagingItemLinkAndSignIn() {
		initApp();
		JifenShopActivity shop = Robolectric.buildActivity(JifenShopActivity.class).setup().get();
		assertEquals("积分商城", ((TextView) shop.findViewById(R.id.text_headcenter)).getText().toString());
		LinearLayout tabs = shop.findViewById(R.id.jp_indicator_text_container);
		// Tabs are filled asynchronously, so the test polls until all three labels exist before
		// reading them.
		waitFor(() -> tabs.getChildCount() == 3);
		// 标题经 JS 转义后下发, 显示时已还原
		assertEquals("全部", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("实物", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("优惠券", ((TextView) tabs.getChildAt(2)).getText().toString());

		// A one-element array lets the lambda below store the fragment it finds, because a lambda
		// can only capture effectively final locals.
		JifenContentFrame[] frame = new JifenContentFrame[1];
		// Both the fragment's view and at least one laid-out grid child must exist, because
		// getChildAt(0) below reads a row that is actually shown.
		waitFor(() -> (frame[0] = firstTab(shop)) != null && frame[0].gridview.getRefreshableView().getChildCount() > 0);
		GridView grid = frame[0].gridview.getRefreshableView();
		// The first page holds 10 items, and the pull-up below adds 4 more, giving 14.
		assertEquals(10, grid.getCount());
		View first = grid.getChildAt(0);
		assertEquals("卡通保温杯", ((TextView) first.findViewById(R.id.jifen_shop_item_title)).getText().toString());
		assertEquals("300积分", ((TextView) first.findViewById(R.id.jifen_shop_item_price)).getText().toString());

		// The listener is a private field of the pull-to-refresh widget, so it is read by
		// reflection and called directly instead of faking a drag.
		PullToRefreshBase.OnRefreshListener2<GridView> pull = ReflectionHelpers.getField(frame[0].gridview, "mOnRefreshListener2");
		pull.onPullUpToRefresh(frame[0].gridview);
		waitFor(() -> grid.getCount() == 14);

		// 商品: 浏览器打开链接, old_str (a=detail) 换成 new_str (a=wap)
		first.findViewById(R.id.jifen_shop_item_container).performClick();
		// The item click's intent is read from the application shadow rather than the activity's.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
		// The expected link is the site URL with a=wap and id=1, the id of the first grid item
		// that was clicked.
		assertEquals(site.url() + "?m=exchange&a=wap&id=1", open.getStringExtra("url"));

		// The right header button opens the sign-in screen, and its intent is read from the
		// activity's own shadow.
		shop.findViewById(R.id.btn_headright).performClick();
		assertEquals(QianDaoActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Returns the content fragment whose first array entry is 全部 and whose view has been created,
	 * or null while none qualifies, so callers poll it through waitFor.
	 */
	private static JifenContentFrame firstTab(JifenShopActivity shop) {
		for (Fragment f : shop.getSupportFragmentManager().getFragments())
			if (f instanceof JifenContentFrame && ((JifenContentFrame) f).array.get(0).equals("全部") && f.getView() != null)
				return (JifenContentFrame) f;
		return null;
	}

	/** 加载完只显示网格, 加载圈不再出现; 下拉刷新时网络错误: 刷新结束, 显示提示 */
	@Test
	public void gridShownAfterLoadAndFailedPullEnds() {
		initApp();
		JifenShopActivity shop = Robolectric.buildActivity(JifenShopActivity.class).setup().get();
		JifenContentFrame[] frame = new JifenContentFrame[1];
		waitFor(() -> (frame[0] = firstTab(shop)) != null && frame[0].gridview.getRefreshableView().getChildCount() > 0);
		JifenContentFrame f = frame[0];
		// After the first load the spinner container is hidden and the grid is shown.
		assertEquals(View.GONE, f.jifen_shop_view_middle_loading_parent.getVisibility());
		assertEquals(View.VISIBLE, f.gridview.getVisibility());
		// Stopping the site makes the refresh request fail.
		site.stop();
		long t = SystemClock.uptimeMillis();
		// The drag distance is 150 dp converted to pixels with the screen density, so the same
		// physical pull is used at any density.
		float dy = 150 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// Six events are sent 10 ms apart: DOWN at step 0, MOVE at steps 1 to 4 and UP at step 5.
		// y rises by dy/4 per step, so it is dy below the start at step 4 and 1.25 dy below at UP.
		for (int i = 0; i <= 5; i++)
			f.gridview.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10,
					i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 10 + dy * i / 4, 0));
		// Refreshing must be true right after UP and false once the failed request returns, which
		// shows that the failure path ends the refresh.
		assertTrue(f.gridview.isRefreshing());
		waitFor(() -> !f.gridview.isRefreshing());
		assertEquals(View.GONE, f.gridview.getVisibility());
		assertEquals(View.VISIBLE, f.jifen_shop_view_msg_parent.getVisibility());
	}

	/** 页面自己选中第一个标签前就滑到第二页: 不崩溃 */
	@Test
	public void swipeBeforeFirstTabSelected() {
		initApp();
		JifenShopActivity shop = Robolectric.buildActivity(JifenShopActivity.class).setup().get();
		LinearLayout tabs = shop.findViewById(R.id.jp_indicator_text_container);
		waitFor(() -> tabs.getChildCount() == 3);
		ViewPager pager = shop.findViewById(R.id.activity_jifenshop_viewpager);
		// Selecting page 1 before the activity picks its first tab itself must not throw, and the
		// pager keeps the requested page.
		pager.setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
	}
}
