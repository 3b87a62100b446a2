/*
 * Exercises login and third-party login through the single shared webview held in GB.g_webview.
 * The app drives site pages by loading javascript: URLs. The tests read those URLs, fetch the same
 * page with UserTest.browse and report the load through UserTest.pageLoaded. They then pass the
 * page's HTML back through the bridge, as the injected script would. The last test checks that the
 * mobile bridge exists only while a site page is shown and that page-address broadcasts carry the
 * app's package.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.ForgetPasswordActivity;
import com.prinotix.juanpi000.LoginActivity;
import com.prinotix.juanpi000.RegisterActivity;
import com.prinotix.juanpi000.ThirdPartLoginActivity;
import com.prinotix.juanpi000.UserActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.UserWebView;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 登录 (工作 9) 与 第三方登录 (工作 10) */
public class LoginTest extends SiteTest {

	/**
	 * The shared webview that every screen in these tests reuses.
	 */
	private static WebView web() {
		return GB.g_webview.webview;
	}

	/** 登录按钮可点: 可点的背景且有点击处理 */
	private static boolean enabled(Button b) {
		// The background is compared by the resource id it was created from, which Robolectric's
		// drawable shadow records.
		return b.hasOnClickListeners()
				&& shadowOf(b.getBackground()).getCreatedFromResId() == R.drawable.activity_login_login_btn_can_selector;
	}

	/** 页面脚本把 html 交给程序; 浏览器在 javascript: 之后的地址仍是页面地址 */
	private static void giveHtml(String[] page) {
		// Idles so the queued javascript: request runs; under Robolectric getUrl then returns that
		// javascript: string, which the assert checks. Loading page[0] afterwards restores the
		// real page address.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web().getUrl().contains("mobile.getHtml("));
		web().loadUrl(page[0]);
		// page[1] is the HTML handed to the bridge, and the final idle runs whatever the app posts
		// in response.
		UserTest.bridge().getHtml(page[1]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void login() throws IOException {
		initApp();
		UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
		String loginurl = GB.site + "?m=user&a=login", userurl = GB.site + "?m=user&a=index";
		// The user center first loads the login URL in the shared webview; reporting it as loaded
		// lets the button text become 登录/注册.
		waitFor(() -> loginurl.equals(web().getUrl()));
		UserTest.pageLoaded(UserTest.browse(loginurl, null)[0]);
		Button toLogin = user.findViewById(R.id.activity_user_login_register_btn);
		waitFor(() -> toLogin.getText().toString().equals("登录/注册"));
		toLogin.performClick();
		LoginActivity login = next(user, LoginActivity.class);

		// 会员页 (未登录) 重定向到登录页
		waitFor(() -> userurl.equals(web().getUrl()));
		// The login screen requests the member page, and the site answers with the login page URL,
		// which browse returns as page[0].
		String[] page = UserTest.browse(userurl, null);
		assertEquals(loginurl, page[0]);
		UserTest.pageLoaded(page[0]);
		giveHtml(page);

		EditText un = login.findViewById(R.id.activity_login_username);
		EditText pw = login.findViewById(R.id.activity_login_password);
		Button btn = login.findViewById(R.id.activity_login_login_btn);
		// The button is enabled only when both fields have text: username alone is off, both are
		// on, and clearing the username turns it off again.
		un.setText("tom");
		assertFalse(enabled(btn));
		pw.setText("12345");
		assertTrue(enabled(btn));
		un.setText("");
		assertFalse(enabled(btn));
		un.setText("tom");

		// 密码错: 站点的失败提示
		btn.performClick();
		// Idling runs the posted javascript: URL that fills in the form and submits it.
		shadowOf(Looper.getMainLooper()).idle();
		String js = web().getUrl();
		// One javascript: URL fills both inputs and clicks #login_submit, and the URL itself is
		// the message of a failing assert.
		assertTrue(js, js.startsWith("javascript:") && js.contains("document.querySelector('input[name=\"username\"]').value='tom'")
				&& js.contains("document.querySelector('input[name=\"password\"]').value='12345'")
				&& js.contains("document.querySelector('#login_submit').click()"));
		// The POST body matches the filled form plus remember=1. The site answers with the login
		// page carrying an error, which the app shows as a toast.
		page = UserTest.browse(loginurl, "username=tom&password=12345&remember=1");
		UserTest.pageLoaded(page[0]);
		giveHtml(page);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		// 密码对: 站点重定向到会员页, 登录页关闭
		pw.setText("123456");
		btn.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web().getUrl().contains(".value='123456'"));
		page = UserTest.browse(loginurl, "username=tom&password=123456&remember=1");
		// With the right password the site redirects to the member page, and reporting that page
		// as loaded closes the login screen.
		assertEquals(userurl, page[0]);
		UserTest.pageLoaded(page[0]);
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginOtherWays() {
		initApp();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		UserTest.settle();
		login.findViewById(R.id.btn_headright_register).performClick();
		next(login, RegisterActivity.class);
		login.findViewById(R.id.activity_login_forget_password_btn).performClick();
		next(login, ForgetPasswordActivity.class);
		login.findViewById(R.id.activity_login_weibo_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A provider button without a login address only shows a toast and starts nothing.
		assertEquals("没有获取到新浪微博登录地址!稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		// 淘宝: 已授权时直接到会员页 (redirect2)
		login.findViewById(R.id.activity_login_taobao_btn).performClick();
		// peek leaves the intent queued for next() below, and the login screen is already
		// finishing as it starts the third-party screen.
		Intent i = shadowOf(login).peekNextStartedActivity();
		assertEquals(GB.site + "?m=oauth&a=login&type=taobao", i.getStringExtra("type_url"));
		assertTrue(login.isFinishing());
		ThirdPartLoginActivity tp = next(login, ThirdPartLoginActivity.class);
		// Starting a member-page load stands for an account that is already authorized, and the
		// third-party screen then closes.
		shadowOf(web()).getWebViewClient().onPageStarted(web(), GB.site + "?m=user&a=index", null);
		waitFor(() -> tp.isFinishing());
	}

	@Test
	public void thirdPartLogin() throws IOException {
		initApp();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		UserTest.settle();
		login.findViewById(R.id.activity_login_qq_btn).performClick();
		ThirdPartLoginActivity tp = next(login, ThirdPartLoginActivity.class);
		assertEquals("QQ登录", ((TextView) tp.findViewById(R.id.text_headcenter)).getText().toString());
		View parent = tp.findViewById(R.id.activity_thirdpath_webview_parent);
		// The shared webview has been moved into this screen's container.
		assertEquals(parent, web().getParent());
		String provider = GB.site + "?m=oauth&a=login&type=qq";
		waitFor(() -> provider.equals(web().getUrl()));
		String[] page = UserTest.browse(provider, null);
		UserTest.pageLoaded(page[0]);
		assertFalse(tp.isFinishing());

		// 点"授权": 浏览器开始加载回调地址 redirect1
		String callback = GB.site + "?m=oauth&a=callback";
		// The provider page holds the callback link with & written as an entity.
		assertTrue(page[1].contains(callback.replace("&", "&amp;")));
		shadowOf(web()).getWebViewClient().onPageStarted(web(), callback, null);
		waitFor(() -> tp.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		// After the callback, the screen finishes and the shared webview is sent back to the site
		// root.
		assertEquals(GB.site, web().getUrl());
	}

	/** 共享 webview: js 对象 mobile 只给站点自己的页面, 页面地址只广播给本应用 */
	@Test
	public void bridgeOnlyForSitePagesAndBroadcastsKeptInApp() {
		initApp();
		GB.g_webview.loadUrl("https://graph.qq.com/oauth2.0/authorize");
		shadowOf(Looper.getMainLooper()).idle();
		// A page outside the site gets no mobile bridge.
		assertNull(UserTest.bridge());
		GB.g_webview.loadUrl(GB.site);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(UserTest.bridge());
		// 站点页面里点开外部链接
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "https://item.taobao.com/item.htm?id=1");
		assertNull(UserTest.bridge());
		shadowOf(web()).getWebViewClient().onPageStarted(web(), GB.site, null);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast announces the page start with action UWV_R1 and is limited to this
		// app's package.
		assertEquals(UserWebView.UWV_R1, sent.get(sent.size() - 1).getAction());
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get(sent.size() - 1).getPackage());
	}
}
