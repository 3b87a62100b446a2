/*
 * Tests the waterfall screen for menu position 9990. The main test waits for the three tabs and
 * the first tab's two-column cards. It then scrolls to the bottom to load page two, pulls to
 * refresh back to page one, and checks that a card click opens its post in the browser. frame
 * finds the first tab's fragment once its view exists, and the loops poll it until content
 * arrives. Other tests cover a recreated activity pulled before its first page, and a start
 * without a menu position.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.RecyclerActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.PubuContentFrame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 瀑布流: 菜单 9990 晒单 */
public class WaterfallTest extends SiteTest {

	@Test
	public void cardsPageAtBottomReloadOnSwipeAndOpenBrowser() {
		initApp();
		// pos selects the menu row; the header text checked below comes from that row.
		Intent intent = new Intent().putExtra("pos", 9990);
		RecyclerActivity act = Robolectric.buildActivity(RecyclerActivity.class, intent).setup().get();
		assertEquals("晒单", ((TextView) act.findViewById(R.id.text_headcenter)).getText().toString());
		LinearLayout tabs = act.findViewById(R.id.jp_indicator_text_container);
		// Tabs arrive from the site asynchronously, so their count is polled.
		waitFor(() -> tabs.getChildCount() == 3);
		assertEquals("最新", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("美食", ((TextView) tabs.getChildAt(2)).getText().toString());

		// A one-element array lets the lambda store the frame it finds, since lambdas capture only
		// effectively final locals.
		PubuContentFrame[] frame = new PubuContentFrame[1];
		// More than one child shows that the first page is laid out, not just the fragment
		// created.
		waitFor(() -> (frame[0] = frame(act)) != null && frame[0].refresh_listview.getChildCount() > 1);
		RecyclerView rv = frame[0].refresh_listview;
		assertEquals(10, rv.getAdapter().getItemCount());
		// 两列交错: 前两张卡片左右并排
		View first = rv.getChildAt(0), second = rv.getChildAt(1);
		// Different left edges show the first two cards sit side by side in two columns.
		assertNotEquals(first.getLeft(), second.getLeft());
		assertEquals("今天的通勤穿搭", text(first, R.id.pubu_item_title2));
		assertEquals("小美", text(first, R.id.pubu_item_username));
		assertEquals("阿花", text(second, R.id.pubu_item_username));

		// 滑到底部: 加载第二页
		rv.scrollBy(0, 100000);
		// Scrolling far past the content reaches the end, and the next page is appended: 10 cards
		// become 20.
		waitFor(() -> rv.getAdapter().getItemCount() == 20);
		rv.scrollToPosition(19);
		// A holder exists only for a laid-out position, hence scrolling to 19 and polling.
		waitFor(() -> rv.findViewHolderForAdapterPosition(19) != null);
		assertEquals("水果酸奶杯", text(rv.findViewHolderForAdapterPosition(19).itemView, R.id.pubu_item_title2));

		// 下拉刷新: 回到第一页
		SwipeRefreshLayout swipe = frame[0].refresh_layout;
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// The refresh above reads SwipeRefreshLayout's private mListener by reflection and calls
		// onRefresh, acting as a pull; the wait needs both page one only and the spinner off.
		waitFor(() -> rv.getAdapter().getItemCount() == 10 && !swipe.isRefreshing());
		rv.scrollToPosition(0);
		waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);

		// 点卡片: 打开浏览器
		rv.findViewHolderForAdapterPosition(0).itemView.performClick();
		// The card starts the browser through the application, so the intent is read from the
		// application's shadow.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
		String url = site.url() + "?m=post&a=index&id=1";
		assertEquals(url, open.getStringExtra("url"));
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
		assertEquals(url, ((WebView) browser.findViewById(R.id.browser_webview)).getUrl());
	}

	/**
	 * Returns null until the first tab's fragment (titleNum 0) has a view, so callers poll it.
	 */
	private static PubuContentFrame frame(RecyclerActivity act) {
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (f instanceof PubuContentFrame && ((PubuContentFrame) f).titleNum == 0 && f.getView() != null)
				return (PubuContentFrame) f;
		return null;
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	/** 转屏等重建: 系统重建的瀑布流页用新的 activity; 它的第一页还没加载时下拉刷新, 显示第一页 */
	@Test
	public void recreatedThenPullBeforeFirstPage() {
		initApp();
		ActivityController<RecyclerActivity> c = Robolectric.buildActivity(RecyclerActivity.class,
				new Intent().putExtra("pos", 9990)).setup();
		waitFor(() -> frame(c.get()) != null && frame(c.get()).refresh_listview.getChildCount() > 1);
		// recreate destroys the activity and builds a new one; the fragment manager restores the
		// fragments into it.
		c.recreate();
		LinearLayout tabs = c.get().findViewById(R.id.jp_indicator_text_container);
		waitFor(() -> tabs.getChildCount() == 3);
		PubuContentFrame f = frame(c.get());
		// The restored fragment's activity field must refer to the new activity, not the destroyed
		// one.
		assertTrue(c.get() == f.activity);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(f.refresh_layout, "mListener")).onRefresh();
		// The adapter can still be null before page one arrives, hence the null check.
		waitFor(() -> f.refresh_listview.getAdapter() != null && f.refresh_listview.getAdapter().getItemCount() == 10);
	}

	/** 没有菜单位置: 不崩溃, 提示本地数据出错; 标签下载中离开再回来: 标签出现, 早滑不崩溃 */
	@Test
	public void noMenuRowAndLeavingWhileLoading() {
		initApp();
		// Built with no pos extra, so no menu row matches.
		ActivityController<RecyclerActivity> c = Robolectric.buildActivity(RecyclerActivity.class).setup();
		waitFor(() -> "本地数据出错".equals(ShadowToast.getTextOfLatestToast()));
		c.pause().stop().destroy();// 程序重启
		HomeTest.leaveAndReturn(Robolectric.buildActivity(RecyclerActivity.class, new Intent().putExtra("pos", 9990)),
				R.id.activity_recycler_viewpager);
	}
}
