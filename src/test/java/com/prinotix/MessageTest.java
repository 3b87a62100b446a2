/*
 * Tests the messages screen reached from the fifth user-center item. It shows a first page of 10,
 * then expands and folds a message whose body is fetched from the read URL, then flings to the end
 * to append page 2. A second test adds a header row to the page HTML and flings twice before page
 * 2 arrives, expecting a single append. getHtml is also used by JifenTest to hand HTML to the
 * mobile bridge as the page script would.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.MessageActivity;
import com.prinotix.juanpi000.UserActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.UserObject;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** 14 我的消息: 用户中心第 5 项 */
public class MessageTest extends SiteTest {

	@Test
	public void messagesListExpandFoldAndNextPage() throws Exception {
		initApp();
		login("tom", "123456");
		ActivityController<UserActivity> uc = Robolectric.buildActivity(UserActivity.class).setup();
		waitFor(() -> String.valueOf(GB.g_webview.webview.getUrl()).contains("a=login"));
		uc.get().findViewById(R.id.activity_user_item5).performClick();
		uc.pause().stop();
		MessageActivity m = next(uc.get(), MessageActivity.class);

		String rule = site.url() + "?m=message&a=index&p=";
		browse(rule + "1");
		ListView lv = m.findViewById(R.id.activity_message_listview);
		waitFor(() -> lv.getAdapter() != null && lv.getChildCount() > 0);
		assertEquals(10, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, lv.getVisibility());
		// Row 0 is the newest message on the first page.
		assertEquals("2024-05-12 10:00", text(lv, 0, R.id.message_item_tv_time));
		assertEquals("五月会员日预告", text(lv, 0, R.id.message_item_tv_detail));

		// 点第 4 行 (id 9): 读取并展开内容; 再点收起
		lv.getChildAt(3).findViewById(R.id.message_item_view_btn).performClick();
		// Clicking row 3 requests the read page for message id 9, and browsing that page delivers
		// the body that fills the row's content view.
		browse(site.url() + "?m=message&a=read&id=9");
		waitFor(() -> !text(lv, 3, R.id.message_item_tv_content).isEmpty());
		assertEquals("您收藏的夏季碎花连衣裙降价了，现价39.90元。", text(lv, 3, R.id.message_item_tv_content));
		assertEquals(View.VISIBLE, row(lv, 3).findViewById(R.id.message_item_tv_content).getVisibility());
		lv.getChildAt(3).findViewById(R.id.message_item_view_btn).performClick();
		// A second click only folds the content, with no new request.
		assertEquals(View.GONE, row(lv, 3).findViewById(R.id.message_item_tv_content).getVisibility());

		// 滑到底: 加载下一页
		lv.fling(20000);
		// The fling reaches the end of the list and asks for page 2, which adds 2 messages, so the
		// count becomes 10 + 2 = 12.
		browse(rule + "2");
		waitFor(() -> lv.getAdapter().getCount() == 12);
		assertEquals("2024-05-01 10:00", text(lv, 11, R.id.message_item_tv_time));
	}

	/**
	 * Idles the main looper so pending adapter updates land, then inflates a fresh view for pos
	 * instead of reading a laid-out child.
	 */
	private static View row(ListView lv, int pos) {
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(ListView lv, int pos, int id) {
		return ((TextView) row(lv, pos).findViewById(id)).getText().toString();
	}

	/** 表头行也被选中 (没有内容/时间/链接): 跳过它; 第 2 页未到时又滑到底: 仍加载并接上第 2 页 */
	@Test
	public void headerRowSkippedAndScrollEndWhileLoading() throws Exception {
		initApp();
		login("tom", "123456");
		MessageActivity m = Robolectric.buildActivity(MessageActivity.class).setup().get();
		String rule = site.url() + "?m=message&a=index&p=";
		waitFor(() -> (rule + "1").equals(GB.g_webview.webview.getUrl()));
		// Inserts a header row with the message-row class and th cells; the count stays 10, so the
		// header is skipped.
		getHtml(http(rule + "1", null).replace("<table class=\"msg_list\">",
				"<table class=\"msg_list\"><tr class=\"msg_row\"><th>消息</th><th>时间</th><th></th></tr>"));
		ListView lv = m.findViewById(R.id.activity_message_listview);
		assertEquals(10, lv.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {// 滑到底两次, 第 2 页这时还没到
			lv.fling(20000);
			// Each fling is followed by a second of looper time so scroll callbacks fire, and both
			// flings happen before page 2 is served.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		browse(rule + "2");
		// Only one page 2 append is expected, giving 12 rather than 14.
		waitFor(() -> lv.getAdapter().getCount() == 12);
	}

	/** 如同注入的脚本: 把 html 交给 mobile.getHtml */
	static void getHtml(String html) {
		((UserObject) shadowOf(GB.g_webview.webview).getJavascriptInterface("mobile")).getHtml(html);
		// Idles after the direct bridge call so the UI updates it posts are applied.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
