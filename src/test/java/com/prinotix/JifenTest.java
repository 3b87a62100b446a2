/*
 * Checks the points-history screen reached from the fourth user-center item. After logging in, the
 * test clicks that item, takes the started JifenActivity and has the score page loaded. It then
 * reads the total and selected adapter rows, including the trailing no-more row. A second test
 * hands over page HTML whose header row carries the data-row class and expects the same row count.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.JifenActivity;
import com.prinotix.juanpi000.UserActivity;
import com.prinotix.juanpi013.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** 13 积分记录: 用户中心第 4 项 */
public class JifenTest extends SiteTest {

	@Test
	public void pointsHistoryShowsTotalRowsAndNoMore() throws Exception {
		initApp();
		login("tom", "123456");
		ActivityController<UserActivity> uc = Robolectric.buildActivity(UserActivity.class).setup();
		// Waits until the shared webview's URL contains a=login. String.valueOf turns a null URL
		// before any load into the text "null", so the check does not throw.
		waitFor(() -> String.valueOf(GB.g_webview.webview.getUrl()).contains("a=login"));
		uc.get().findViewById(R.id.activity_user_item4).performClick();
		// The user center is paused and stopped as it would be when the next screen covers it.
		uc.pause().stop();
		JifenActivity j = next(uc.get(), JifenActivity.class);

		browse(site.url() + "?m=user&a=score&p=1");
		ListView lv = j.findViewById(R.id.activity_jifen_listview);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(View.VISIBLE, j.findViewById(R.id.activity_jifen_all).getVisibility());
		assertEquals("120", ((TextView) j.findViewById(R.id.activity_jifen_total_score)).getText().toString());
		// 站点的积分页列出全部 12 条记录 (多于一页 10 条), 最后是"没有更多了"
		assertEquals(13, lv.getAdapter().getCount());
		String[][] rows = { { "+10", "每日签到", "2024-05-01 08:20" }, { "+10", "每日签到", "2024-04-30 08:15" },
				{ "-80", "兑换商品", "2024-04-20 19:30" }, { "+100", "注册赠送", "2024-04-01 09:00" } };
		// The rows checked are the first two records and the last two at positions 10 and 11, on
		// both sides of the 10-per-page boundary.
		int[] at = { 0, 1, 10, 11 };
		for (int i = 0; i < at.length; i++) {
			// Each row is inflated fresh by getView with a null convertView, independent of what
			// the ListView has laid out.
			View row = lv.getAdapter().getView(at[i], null, lv);
			assertEquals(rows[i][0], text(row, R.id.jifen_item_text_score));
			assertEquals(rows[i][1], text(row, R.id.jifen_item_text_event));
			assertEquals(rows[i][2], text(row, R.id.jifen_item_text_time));
			assertEquals(View.GONE, row.findViewById(R.id.jifen_item_text_nomore).getVisibility());
		}
		// Position 12 is the extra row: its no-more text is visible and its red score block is
		// hidden.
		View last = lv.getAdapter().getView(12, null, lv);
		assertEquals(View.VISIBLE, last.findViewById(R.id.jifen_item_text_nomore).getVisibility());
		assertEquals("没有更多了", text(last, R.id.jifen_item_text_nomore));
		assertEquals(View.GONE, last.findViewById(R.id.jifen_item_red_text_parent).getVisibility());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** 表头行也被选中 (没有积分/事件/时间格): 跳过它, 列表照常 */
	@Test
	public void headerRowIsSkipped() throws Exception {
		initApp();
		login("tom", "123456");
		JifenActivity j = Robolectric.buildActivity(JifenActivity.class).setup().get();
		String url = site.url() + "?m=user&a=score&p=1";
		waitFor(() -> url.equals(GB.g_webview.webview.getUrl()));
		// Gives the header row the same class as data rows so the selector picks it up; the count
		// must stay 13, which shows the header is dropped.
		MessageTest.getHtml(http(url, null).replace("<tr><th>", "<tr class=\"score_row\"><th>"));
		assertEquals(13, ((ListView) j.findViewById(R.id.activity_jifen_listview)).getAdapter().getCount());
	}
}
