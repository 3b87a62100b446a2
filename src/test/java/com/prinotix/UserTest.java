/*
 * Tests the user centre and the my-detail screen, with no real browser. browse(url, form) does the
 * HTTP work with CookieManager's cookie and follows redirects by recursion, returning the final
 * address and its html. pageLoaded stands in for a finished page load in the shared WebView, and
 * bridge returns the mobile object so the test can hand html to the app. userCentreLoggedIn logs
 * tom in, opens UserActivity and replays the login page, which redirects to the member page; it
 * then waits for tom's name. The two tests then check where each entry leads, and that logout
 * closes the detail screen.
 */
package com.prinotix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.CollectActivity;
import com.prinotix.juanpi000.JifenActivity;
import com.prinotix.juanpi000.MessageActivity;
import com.prinotix.juanpi000.MyDeatilActivity;
import com.prinotix.juanpi000.UserActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.UserObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;

/** 用户中心 (工作 8) 与 我的资料/退出 (工作 11) */
public class UserTest extends SiteTest {

	/** 扮演浏览器: 带着 CookieManager 的 cookie 打开 url (form 不为 null 时 POST), 收下 Set-Cookie, 跟随重定向; 返回 {最终地址, html} */
	static String[] browse(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are followed by hand so each hop's Set-Cookie is stored before the next
		// request.
		c.setInstanceFollowRedirects(false);
		String cookie = CookieManager.getInstance().getCookie(GB.site);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(UTF_8));
		}
		int code = c.getResponseCode();
		if (c.getHeaderField("Set-Cookie") != null)
			CookieManager.getInstance().setCookie(GB.site, c.getHeaderField("Set-Cookie"));
		// Any 3xx is followed as a GET. Location is resolved against the current URL, so
		// "?m=user&a=index" on the site root becomes GB.site + "?m=user&a=index".
		if (code / 100 == 3)
			return browse(new URL(new URL(url), c.getHeaderField("Location")).toString(), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		// url is the address of the last hop, which callers compare to tell whether a redirect
		// happened.
		return new String[] { url, out.toString(UTF_8) };
	}

	/** 共享 WebView 打开了 url: 先执行排队的 loadUrl, 再设为浏览器的当前地址, 触发 onPageStarted / onPageFinished */
	static void pageLoaded(String url) {
		shadowOf(Looper.getMainLooper()).idle();
		WebView wv = GB.g_webview.webview;
		wv.loadUrl(url);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		client.onPageStarted(wv, url, null);
		client.onPageFinished(wv, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 页面注入的脚本调用的 mobile 对象 */
	static UserObject bridge() {
		return (UserObject) shadowOf(GB.g_webview.webview).getJavascriptInterface("mobile");
	}

	/** 等后台的 http 请求 (xUtils 替身的线程) 都结束并回调完 */
	static void settle() {
		// Requests are told apart by their thread name; the wait ends once no such thread is
		// alive.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("xutils-stand-in")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForBitmap(ImageView v) {
		// A missing image fails after waitFor's 20 s deadline.
		waitFor(() -> v.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 120);
	}

	/** tom 已登录时打开用户中心: 登录页重定向到会员页, 页面把 html 交给程序 */
	private UserActivity userCentreLoggedIn() throws IOException {
		initApp();
		// Logging in first puts the session cookie in CookieManager before UserActivity checks
		// login through the WebView.
		browse(GB.site + "?m=user&a=login", "username=tom&password=123456");
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		Button login = user.findViewById(R.id.activity_user_login_register_btn);
		// Until the page reports back, the button shows the checking text.
		assertEquals("正在检查登录状态...", login.getText().toString());
		String loginurl = GB.site + "?m=user&a=login";
		waitFor(() -> loginurl.equals(GB.g_webview.webview.getUrl()));
		// A logged-in session makes the login page redirect to the member index, which the assert
		// confirms.
		String[] page = browse(loginurl, null);
		assertEquals(GB.site + "?m=user&a=index", page[0]);
		pageLoaded(page[0]);
		assertTrue(GB.g_webview.webview.getUrl().contains("mobile.getHtml("));
		// This hands the page html over as the injected script would; the name then appears
		// asynchronously.
		bridge().getHtml(page[1]);
		TextView name = user.findViewById(R.id.activity_user_un_text);
		waitFor(() -> name.getText().toString().equals("tom"));
		return user;
	}

	/**
	 * Each call removes the intent it returns, so successive clicks are checked against their own
	 * intents.
	 */
	private static Intent clicked(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void userCentre() throws IOException {
		UserActivity user = userCentreLoggedIn();
		assertTrue(user.findViewById(R.id.activity_user_logined_parent).isShown());
		assertFalse(user.findViewById(R.id.activity_not_login_parent).isShown());
		waitForBitmap(user.findViewById(R.id.activity_user_touxiang));

		Intent i = clicked(user, R.id.activity_user_item1);
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://tm.m.taobao.com/order_list.htm?statusId=4", i.getStringExtra("url"));
		assertEquals("1", i.getStringExtra("header"));
		i = clicked(user, R.id.activity_user_item2);
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://h5.m.taobao.com/awp/base/bag.htm", i.getStringExtra("url"));
		assertEquals(CollectActivity.class.getName(), clicked(user, R.id.activity_user_item3).getComponent().getClassName());
		assertEquals(JifenActivity.class.getName(), clicked(user, R.id.activity_user_item4).getComponent().getClassName());
		assertEquals(MessageActivity.class.getName(), clicked(user, R.id.activity_user_item5).getComponent().getClassName());
		i = clicked(user, R.id.activity_user_item7);
		assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		// The help address comes from the config loaded by initApp.
		assertEquals(GB.help_url, i.getStringExtra("url"));
		assertEquals("帮助中心", i.getStringExtra("title"));
		i = clicked(user, R.id.activity_user_logined_parent);
		assertEquals(MyDeatilActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("tom", i.getStringExtra("username"));
		assertEquals(GB.site + "img/avatar_tom.png", i.getStringExtra("head_img"));
	}

	@Test
	public void myDetailAndLogout() throws IOException {
		UserActivity user = userCentreLoggedIn();
		user.findViewById(R.id.activity_user_logined_parent).performClick();
		MyDeatilActivity detail = next(user, MyDeatilActivity.class);
		assertEquals("tom", ((TextView) detail.findViewById(R.id.activity_mydetail_username)).getText().toString());
		waitForBitmap(detail.findViewById(R.id.activity_mydetail_touxiang));
		// Any request still pending from the detail screen is finished here, so its callback
		// cannot arrive during the logout steps.
		settle();

		detail.findViewById(R.id.activity_mydetail_logout_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String logout = GB.site + "?m=user&a=logout";
		// Logout does not end the screen at once; it loads the logout address into the shared
		// WebView.
		assertEquals(logout, GB.g_webview.webview.getUrl());
		assertTrue(!detail.isFinishing());
		String[] page = browse(logout, null);
		pageLoaded(page[0]);
		// The detail screen finishes only once the logout page, after any redirect, has been
		// reported as loaded.
		assertTrue(detail.isFinishing());
	}
}
