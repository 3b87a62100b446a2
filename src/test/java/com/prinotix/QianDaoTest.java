/*
 * Covers the daily sign-in screen opened from the main screen's right header button, the rule that
 * decides whether today is already signed, and JSEscape.unescape. The screen works through the
 * shared webview's mobile bridge by loading javascript: URLs. The test plays the page's part by
 * calling ready_get_uid and qiandao_succ itself. signDateRule restarts the site from a copied data
 * folder in which the user last signed in yesterday.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.MainActivity;
import com.prinotix.juanpi000.QianDaoActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.UserObject;
import com.prinotix.utils.DateUtil;
import com.prinotix.utils.JSEscape;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import site.Site;

/** 16 每日签到: 首页右上按钮; 签到日期规则; JSEscape */
public class QianDaoTest extends SiteTest {

	@Test
	public void signInFromMainThenSignedAndHelp() throws Exception {
		initApp();
		login("tom", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_headright).performClick();
		QianDaoActivity q = next(main, QianDaoActivity.class);
		WebView wv = GB.g_webview.webview;
		UserObject mobile = (UserObject) shadowOf(wv).getJavascriptInterface("mobile");

		// 没有 uid: 页面执行 mobile.ready_get_uid()
		waitFor(() -> "javascript:mobile.ready_get_uid();".equals(wv.getUrl()));
		mobile.ready_get_uid();
		TextView score = q.findViewById(R.id.activity_qiandao_jifen);
		Button btn = q.findViewById(R.id.activity_qiandao_btn);
		waitFor(() -> score.getText().toString().equals("120"));
		// The answer gives uid 1 and a score of 120, and the button still offers signing.
		assertEquals("1", GB.uid);
		assertEquals("签到", btn.getText().toString());

		// 签到: 页面执行注入的 $.getJSON(FTXIAER.root+'/?m=sign&a=ajax_sign') 再 mobile.qiandao_succ()
		waitFor(() -> {
			btn.performClick();
			return wv.getUrl().startsWith("javascript:") && wv.getUrl().contains("'/?m=sign&a=ajax_sign'");
		});
		// The test makes the sign request itself and expects status 1, then reports success, which
		// raises the score from 120 to 130.
		assertTrue(http(GB.siteB + "/?m=sign&a=ajax_sign", null).contains("\"status\":1"));
		mobile.qiandao_succ();
		waitFor(() -> score.getText().toString().equals("130"));
		assertEquals("您今天已经签过到了", btn.getText().toString());

		q.findViewById(R.id.activity_qiandao_help).performClick();
		Intent help = shadowOf(q).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(GB.jifen_help, help.getStringExtra("url"));
		assertEquals("积分说明", help.getStringExtra("title"));
	}

	/** 上次签到是昨天: 签到按钮; 是今天: 已签到 (按日历日比较, DateUtil.getDate) */
	@Test
	public void signDateRule() throws Exception {
		LocalDate today = LocalDate.now();
		ZoneId zone = ZoneId.systemDefault();
		// Midnight today gives the same date as now and one second earlier does not, so getDate
		// compares calendar days in the default zone.
		assertEquals(DateUtil.getDate(new Date()), DateUtil.getDate(Date.from(today.atStartOfDay(zone).toInstant())));
		assertNotEquals(DateUtil.getDate(new Date()),
				DateUtil.getDate(Date.from(today.atStartOfDay(zone).minusSeconds(1).toInstant())));

		// 站点数据: tom 昨天签过到
		Path data = Files.createTempDirectory("site");
		Path src = Paths.get("stubs/site/data");
		try (var files = Files.list(src)) {
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, data.resolve(f.getFileName()));
		}
		Path users = data.resolve("users.txt");
		// Replaces the fixed last sign-in day in users.txt with yesterday, so the screen must
		// offer signing.
		Files.writeString(users, Files.readString(users).replace("2024-05-01", today.minusDays(1).toString()));
		site.stop();
		// site.data is set only around Site.start and cleared in finally, so it cannot leak into
		// later tests.
		System.setProperty("site.data", data.toString());
		try {
			site = Site.start(0);
		} finally {
			System.clearProperty("site.data");
		}
		// Points the app at the restarted site's new port before initApp.
		System.setProperty("juanpi.site", site.url());
		initApp();
		login("tom", "123456");
		GB.uid = "1";

		QianDaoActivity q = Robolectric.buildActivity(QianDaoActivity.class).setup().get();
		Button btn = q.findViewById(R.id.activity_qiandao_btn);
		// The button tag carries the state, and notfinished means the user can sign today.
		waitFor(() -> "notfinished".equals(btn.getTag()));
		assertEquals("签到", btn.getText().toString());

		// Signing through a direct HTTP request makes the next screen see today as signed, with
		// tag finished and score 130.
		http(GB.siteB + "/?m=sign&a=ajax_sign", null);
		QianDaoActivity q2 = Robolectric.buildActivity(QianDaoActivity.class).setup().get();
		Button btn2 = q2.findViewById(R.id.activity_qiandao_btn);
		waitFor(() -> "finished".equals(btn2.getTag()));
		assertEquals("130", ((TextView) q2.findViewById(R.id.activity_qiandao_jifen)).getText().toString());
		String before = GB.g_webview.webview.getUrl();
		btn2.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking a finished button loads nothing, so the webview URL stays the same.
		assertEquals(before, GB.g_webview.webview.getUrl());
	}

	/** JS escape() 的逆: %XX, %uXXXX, 普通文字, 单独的 % 原样保留 */
	@Test
	public void jsUnescape() {
		assertEquals("收藏成功", JSEscape.unescape("%u6536%u85CF%u6210%u529F"));
		assertEquals("已取消 a&b", JSEscape.unescape("%u5DF2%u53d6%u6D88%20a%26b"));
		assertEquals("plain-text_1.0", JSEscape.unescape("plain-text_1.0"));
		// %25 gives %, while %z, the short %u12 and the trailing lone % are kept as they are.
		assertEquals("100% 5%z %u12 %", JSEscape.unescape("100%25 5%z %u12 %"));
	}
}
