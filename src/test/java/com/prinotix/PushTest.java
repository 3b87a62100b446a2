/*
 * Sends the push broadcast with a url extra and follows the activities started from the
 * application. When the app is not yet running, the test expects welcome, an optional guide, main,
 * and then a browser showing the pushed URL. While it runs, the test expects the open browser to
 * load the new URL and exactly one new browser intent. started() pops each recorded intent and
 * builds its activity.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.GuideActivity;
import com.prinotix.juanpi000.MainActivity;
import com.prinotix.juanpi000.WelcomeActivity;
import com.prinotix.juanpi013.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** 信鸽推送带地址: 程序未运行时启动程序, 首页再打开浏览器; 运行中直接在浏览器打开 */
public class PushTest extends SiteTest {

	@Test
	public void pushedUrlOpensInBrowserWhetherAppRunsOrNot() {
		Application app = RuntimeEnvironment.getApplication();
		String url1 = site.url() + "?m=item&a=index&id=1001";
		push(url1);
		Activity at = started(WelcomeActivity.class);
		// The activity after welcome is either the guide or main, so its type is not checked here.
		at = started(null);
		if (at instanceof GuideActivity) {
			at.findViewById(R.id.okImageView).performClick();
			at = started(MainActivity.class);
		}
		assertEquals(MainActivity.class, at.getClass());
		BrowserActivity browser = (BrowserActivity) started(BrowserActivity.class);
		assertEquals(url1, webUrl(browser));

		// 程序运行中: 新的浏览器打开地址, 已打开的浏览器也加载它
		String url2 = site.url() + "?m=item&a=index&id=2001";
		push(url2);
		waitFor(() -> url2.equals(webUrl(browser)));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url2, intent.getStringExtra("url"));
		// The second push starts no further activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static void push(String url) {
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").putExtra("url", url));
	}

	/** 等下一个启动的 activity, 检查类型 (cls 为 null 不查) 后把它建起来 */
	private static Activity started(Class<? extends Activity> cls) {
		// Polls with peek so nothing is consumed, then pops the intent and checks its class when
		// cls is given.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (cls != null)
			assertEquals(cls.getName(), intent.getComponent().getClassName());
		try {
			// The class comes from the recorded intent, so any activity can be built; an unknown
			// class becomes an AssertionError that fails the test.
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static String webUrl(BrowserActivity b) {
		return ((WebView) b.findViewById(R.id.browser_webview)).getUrl();
	}
}
