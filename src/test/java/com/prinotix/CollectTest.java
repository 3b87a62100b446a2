/*
 * Covers the favourites screen reached from the user centre's third item. It checks paged loading,
 * edit mode with per-item delete, and the empty view. Deletes are checked by reading the $.ajax
 * script injected into the shared WebView, then sending its POST to the site the way the page
 * would.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.CollectActivity;
import com.prinotix.juanpi000.UserActivity;
import com.prinotix.juanpi013.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** 12 收藏: 用户中心第 3 项 */
public class CollectTest extends SiteTest {

	@Test
	public void favouritesListPagedEditAndDelete() throws Exception {
		CollectActivity c = openFavourites("tom", "123456");
		// Page numbers are added to this address; page 1 holds 10 favourites and page 2 holds 2
		// more.
		String rule = site.url() + "?m=user&a=likes&p=";
		browse(rule + "1");
		PullToRefreshGridView grid = c.findViewById(R.id.activity_collect_gridview);
		GridView gv = grid.getRefreshableView();
		TextView edit = c.findViewById(R.id.btn_headright_register);
		// The adapter is filled from a background load, so the test polls until the 10 first-page
		// items are there.
		waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == 10);
		assertEquals("编辑", edit.getText().toString());
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("夏季碎花连衣裙", title(gv, 0));

		// 上拉加载第 2 页
		gv.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		drag(grid, -400);
		browse(rule + "2");
		waitFor(() -> gv.getAdapter().getCount() == 12);

		// 编辑: 出现删除按钮; 删除第一项并让站点取消喜欢
		gv.setSelection(0);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// The first position must be on screen, because the row at child 0 is used as item 0.
		assertEquals(0, gv.getFirstVisiblePosition());
		View row = gv.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.goods_signal_item_edit).getVisibility());
		row.findViewById(R.id.goods_signal_item_del_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 如同页面执行注入的 $.ajax: POST pid 到 unlike_link
		Matcher m = Pattern.compile("url:'([^']*)',type:'POST',data:\\{pid:'([^']*)'\\}").matcher(GB.g_webview.webview.getUrl());
		assertTrue(m.find());
		assertEquals("1001", m.group(2));
		http(m.group(1), "pid=" + m.group(2));
		// After the delete, 11 favourites remain and the former second item is now first.
		assertEquals(11, gv.getAdapter().getCount());
		assertEquals("夏季修身连衣裙", title(gv, 0));
		// The site's likeurl answer for uid 1 and iid 1001 is read back, showing that the POST
		// changed the site's record.
		assertEquals("iidoutside", Jsoup.parse(http(site.url() + "app/likeurl?uid=1&iid=1001", null)).body().text());
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// Leaving edit mode hides each row's delete controls again.
		assertEquals(View.GONE, gv.getChildAt(0).findViewById(R.id.goods_signal_item_edit).getVisibility());
	}

	@Test
	public void noFavouritesShowsEmptyView() throws Exception {
		CollectActivity c = openFavourites("jerry", "654321");
		browse(site.url() + "?m=user&a=likes&p=1");
		View empty = c.findViewById(R.id.activity_collect_no_result_img_parent);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		// With no favourites, the grid's parent is hidden and the header button has no text, so no
		// edit is offered.
		assertEquals(View.GONE, c.findViewById(R.id.activity_collect_gridview_parent).getVisibility());
		assertEquals("", ((TextView) c.findViewById(R.id.btn_headright_register)).getText().toString());
	}

	/** 登录后从用户中心点第 3 项 (用户中心暂停, 如同被新页面盖住) */
	private CollectActivity openFavourites(String un, String pw) throws Exception {
		initApp();
		login(un, pw);
		ActivityController<UserActivity> uc = Robolectric.buildActivity(UserActivity.class).setup();
		// The user centre loads through the shared WebView, so the test waits until its url shows
		// the login address before tapping.
		waitFor(() -> String.valueOf(GB.g_webview.webview.getUrl()).contains("a=login"));
		uc.get().findViewById(R.id.activity_user_item3).performClick();
		// Pausing and stopping the user centre acts as if the new screen covered it; next then
		// returns the CollectActivity it started.
		uc.pause().stop();
		return next(uc.get(), CollectActivity.class);
	}

	/** 屏幕上第 pos 个格子的标题 */
	private static String title(GridView gv, int pos) {
		shadowOf(Looper.getMainLooper()).idle();
		// Grid children exist only for visible cells, so the child index is pos minus the first
		// visible position.
		return ((TextView) gv.getChildAt(pos - gv.getFirstVisiblePosition()).findViewById(R.id.goods_signal_item_title)).getText().toString();
	}

	/** 在控件上竖直拖动 dy 像素后松开 */
	private static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		// The drag presses at the centre, moves four steps of dy/4 ten milliseconds apart, and
		// releases at dy. With dy -400, the finger goes to y-100, y-200, y-300 and y-400.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	@Test
	public void itemWithoutLinkOrPidKeptAndRefreshCompletes() throws Exception {
		CollectActivity c = openFavourites("tom", "123456");
		browse(site.url() + "?m=user&a=likes&p=1");
		PullToRefreshGridView grid = c.findViewById(R.id.activity_collect_gridview);
		GridView gv = grid.getRefreshableView();
		waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == 10);
		// 下拉刷新; 重新读到的页面里一项没有链接, 一项没有 pid
		drag(grid, 400);
		assertTrue(grid.isRefreshing());
		// The refreshed page is passed straight to parseJson. The first item has no link and the
		// second has no pid, yet both are kept and the refresh ends.
		c.parseJson("<ul class='goods'><li class='item'><h3 class='title'>甲</h3><a class='like' data-pid='1'></a></li>"
				+ "<li class='item'><a class='link' href='/b'></a><h3 class='title'>乙</h3></li></ul>");
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals("乙", title(gv, 1));
		assertFalse(grid.isRefreshing());
	}
}
