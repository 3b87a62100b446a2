/*
 * Base class for the Robolectric tests: before each test it starts a local Site, sets juanpi.site
 * to its URL and resets the static GB flags and lists; after each test it stops that site. waitFor
 * is the one way the helpers wait for asynchronous work: it advances the paused main looper and
 * lets background threads run until a condition holds. initApp runs the global init and waits for
 * GB.isinited. login and http talk to the site directly, sharing the session cookie through
 * CookieManager under GB.site. browse replays by hand what a real WebView would do for a page: the
 * client callbacks and the injected mobile.getHtml call.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.prinotix.gobal.GB;
import com.prinotix.object.UserObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.Site;

/** 测试基类: 每个测试启动自己的替身站点, 并把应用的站点地址指向它 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
	protected Site site;

	@Before
	public void startSite() throws Exception {
		site = Site.start(0);
		System.setProperty("juanpi.site", site.url());
		// GB fields are static and outlive a test in the same JVM, so without this reset
		// waitFor(() -> GB.isinited) could pass at once on a flag left over from an earlier test.
		GB.isinited = false;
		GB.isSetup = false;
		GB.isSetupFromTxReceiver = false;
		GB.isSetupFromTxReceiver_url = "";
		GB.uid = "";
		GB.collectItems.clear();
		GB.searchItems.clear();
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** 让主线程跑起来, 直到条件成立 (最多 20 秒) */
	public static void waitFor(BooleanSupplier condition) {
		// The 20 s deadline is wall-clock time, while each round moves the main looper's clock 50
		// ms; a callback posted with a 1000 ms delay runs after about 20 rounds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// The short real sleep gives background threads such as network callbacks time to
				// post their results.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 如同欢迎页: 加载配置和菜单 */
	public static void initApp() {
		GB.gobalInit();
		waitFor(() -> GB.isinited);
	}

	/** 取出 from 启动的下一个 activity, 检查类型后把它建起来 */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the queue, so a second call returns the
		// next one; a null intent fails with NullPointerException rather than the assert.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 用户名密码 POST 到站点, 像浏览器一样把 sid 放进 CookieManager */
	protected void login(String un, String pw) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(site.url() + "?m=user&a=login").openConnection();
		// With redirects off, the 302 and its Set-Cookie are read from this response instead of
		// the page it points to.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			// Values go in unencoded, so un and pw must not contain & or =.
			os.write(("username=" + un + "&password=" + pw).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, conn.getResponseCode());
		// split(";")[0] keeps only name=value and drops attributes such as Path; a response
		// without Set-Cookie throws NullPointerException here.
		CookieManager.getInstance().setCookie(GB.site, conn.getHeaderField("Set-Cookie").split(";")[0]);
	}

	/** 带浏览器的 cookie 取 (post 不为 null 时 POST) 一页 */
	protected static String http(String url, String post) throws Exception {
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
		// getInputStream throws on an error status, which fails the calling test.
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** 扮演浏览器: 共享 webview 打开 url 后取页面, 触发回调, 再像注入的脚本一样把 html 交给 mobile.getHtml */
	protected static void browse(String url) throws Exception {
		WebView wv = GB.g_webview.webview;
		// The shadow WebView reports the last loadUrl address, so this waits until the app has
		// asked for url.
		waitFor(() -> url.equals(wv.getUrl()));
		String html = http(url, null);
		// No page is loaded under Robolectric, so the client's callbacks are called by hand, in
		// the same order a browser uses.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		// Waits for the app to inject its script through a javascript: loadUrl that calls
		// mobile.getHtml.
		waitFor(() -> wv.getUrl().startsWith("javascript:") && wv.getUrl().contains("mobile.getHtml"));
		wv.loadUrl(url);// 真浏览器执行 javascript: 后地址不变
		((UserObject) shadowOf(wv).getJavascriptInterface("mobile")).getHtml(html);
		// Runs whatever getHtml posted to the main thread before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
