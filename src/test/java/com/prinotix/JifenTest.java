package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.JifenActivity;
import com.prinotix.juanpi000.UserActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.UserObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
		waitFor(() -> String.valueOf(GB.g_webview.webview.getUrl()).contains("a=login"));
		uc.get().findViewById(R.id.activity_user_item4).performClick();
		uc.pause().stop();
		JifenActivity j = next(uc.get(), JifenActivity.class);

		browse(site.url() + "?m=user&a=score&p=1");
		ListView lv = j.findViewById(R.id.activity_jifen_listview);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(View.VISIBLE, j.findViewById(R.id.activity_jifen_all).getVisibility());
		assertEquals("120", ((TextView) j.findViewById(R.id.activity_jifen_total_score)).getText().toString());
		assertEquals(4, lv.getAdapter().getCount());
		String[][] rows = { { "+10", "每日签到", "2024-05-01 08:20" }, { "+10", "每日签到", "2024-04-30 08:15" },
				{ "+100", "注册赠送", "2024-04-01 09:00" } };
		for (int i = 0; i < 3; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(rows[i][0], text(row, R.id.jifen_item_text_score));
			assertEquals(rows[i][1], text(row, R.id.jifen_item_text_event));
			assertEquals(rows[i][2], text(row, R.id.jifen_item_text_time));
			assertEquals(View.GONE, row.findViewById(R.id.jifen_item_text_nomore).getVisibility());
		}
		View last = lv.getAdapter().getView(3, null, lv);
		assertEquals(View.VISIBLE, last.findViewById(R.id.jifen_item_text_nomore).getVisibility());
		assertEquals("没有更多了", text(last, R.id.jifen_item_text_nomore));
		assertEquals(View.GONE, last.findViewById(R.id.jifen_item_red_text_parent).getVisibility());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** 用户名密码 POST 到站点, 像浏览器一样把 sid 放进 CookieManager */
	private void login(String un, String pw) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(site.url() + "?m=user&a=login").openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(("username=" + un + "&password=" + pw).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, conn.getResponseCode());
		CookieManager.getInstance().setCookie(GB.site, conn.getHeaderField("Set-Cookie").split(";")[0]);
	}

	/** 带浏览器的 cookie 取 (post 不为 null 时 POST) 一页 */
	private static String http(String url, String post) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(GB.site);
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (post != null) {
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(post.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** 扮演浏览器: 共享 webview 打开 url 后取页面, 触发回调, 再像注入的脚本一样把 html 交给 mobile.getHtml */
	private static void browse(String url) throws Exception {
		WebView wv = GB.g_webview.webview;
		waitFor(() -> url.equals(wv.getUrl()));
		String html = http(url, null);
		shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		waitFor(() -> wv.getUrl().startsWith("javascript:") && wv.getUrl().contains("mobile.getHtml"));
		wv.loadUrl(url);// 真浏览器执行 javascript: 后地址不变
		((UserObject) shadowOf(wv).getJavascriptInterface("mobile")).getHtml(html);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
