/*
 * Tests startup against the local site. launch builds the welcome screen, waits until it starts
 * another screen and returns that intent; this is used to check where the first and second
 * launches lead. restartSite replaces the running site with one whose data directory is an edited
 * copy, so config and menu errors can be tried. Further tests cover a site that cannot be reached,
 * the crash handler that schedules a restart through AlarmManager and exits on a quick second
 * crash, and the welcome-image link.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.GuideActivity;
import com.prinotix.juanpi000.MainActivity;
import com.prinotix.juanpi000.WelcomeActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.table.MenuAdapterTable;
import com.prinotix.utils.PreferenceUtil;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import site.Site;

/** 启动 (欢迎页, 配置与菜单, 引导页), 配置/菜单数据出错, 崩溃重启 */
public class StartUpTest extends SiteTest {

	/** 从启动页开始: 欢迎页跳到的下一个界面 */
	private static Intent launch() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// peek leaves the intent queued, so the getNextStartedActivity below still returns it.
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertTrue(welcome.isFinishing());
		return shadowOf(welcome).getNextStartedActivity();
	}

	/**
	 * Menu rows are read from the local database sorted by id, where false means ascending in
	 * xUtils' Selector.
	 */
	private static List<String> menuTitles() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (MenuAdapterTable t : GB.db.findAll(Selector.from(MenuAdapterTable.class).orderBy("id", false)))
			titles.add(t.getTitle());
		return titles;
	}

	/** 换一个站点: 数据目录是站点数据的副本, 其中 file 的 from 行换成 to */
	private void restartSite(String file, String... fromTo) throws Exception {
		// The relative path resolves against the working directory of the test run.
		Path src = Paths.get("stubs/site/data"), dir = Files.createTempDirectory("site");
		for (Path f : Files.newDirectoryStream(src)) {
			List<String> lines = new ArrayList<String>(Files.readAllLines(f));
			if (f.getFileName().toString().equals(file))
				for (int i = 0; i < fromTo.length; i += 2) {
					// Only the first matching line is replaced. The assert names a from line that
					// is missing, which would otherwise give indexOf -1 and an exception from set.
					assertTrue(fromTo[i], lines.contains(fromTo[i]));
					lines.set(lines.indexOf(fromTo[i]), fromTo[i + 1]);
				}
			Files.write(dir.resolve(f.getFileName()), lines);
		}
		site.stop();
		System.setProperty("site.data", dir.toString());
		try {
			site = Site.start(0);
		} finally {
			// Clearing the property in finally keeps the edited data from reaching sites that
			// other tests start.
			System.clearProperty("site.data");
		}
		System.setProperty("juanpi.site", site.url());
	}

	@Test
	public void startUp() throws Exception {
		Intent intent = launch();
		// 配置和菜单已存入
		assertEquals(site.url() + "app/menu", GB.menu_url);
		assertEquals(site.url() + "?m=item&a=index&id=|iid|", GB.jumpurl_iid);
		assertEquals(Arrays.asList("首页", "女装", "数码", "晒单"), menuTitles());
		// 第一次启动: 引导页, 它的按钮记下已看过并进入首页
		assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		guide.findViewById(R.id.okImageView).performClick();
		// The guide button stores is_first_start as false; that is why the second launch below
		// goes straight to MainActivity.
		assertFalse(PreferenceUtil.getBoolean("is_first_start", true));
		assertTrue(guide.isFinishing());
		next(guide, MainActivity.class);
		// 第二次启动直接进入首页
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void siteUnreachableShowsError() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once gives a port that nothing listens on, so
		// the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty("juanpi.site", "http://localhost:" + port + "/");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络连接失败, 请检查网络后重试", ShadowToast.getTextOfLatestToast());
		// Five more seconds of looper time show the welcome screen does not move on later, for
		// example after a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertFalse(GB.isinited);
	}

	@Test
	public void configWithBadOrMissingFields() throws Exception {
		// 开关不是布尔值, 停留时间缺失 (换成了无效的菜单地址): GB 保留原值, 其余照读, 菜单任务停止
		GB.conf_is_pubu = false;
		GB.conf_welcome_delay_time = 2000;
		GB.conf_share_appkey = "";
		// The pairs replace conf_is_pubu true with maybe, and the delay line with a menu_url that
		// leads nowhere, so the menu request fails.
		restartSite("config.txt", "conf_is_pubu\ttrue", "conf_is_pubu\tmaybe", "conf_welcome_delay_time\t1000",
				"menu_url\t/app/nomenu");
		GB.gobalInit();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("网络错误, 菜单加载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(GB.isinited);
		assertFalse(GB.conf_is_pubu);
		assertEquals(2000, GB.conf_welcome_delay_time);
		assertEquals("demo-share-appkey", GB.conf_share_appkey);
		assertEquals("/app/nomenu", GB.menu_url);
		assertTrue(menuTitles().isEmpty());
		// 配置页不是 JSON: 报错, 不加载菜单
		ShadowToast.reset();
		// The site address now points at a page, so what the app fetches as config is not JSON.
		System.setProperty("juanpi.site", site.url() + "?m=page&a=about&x=");
		GB.gobalInit();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("配置数据出错"));
		// The extra second shows no later step sets isinited after the config error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(GB.isinited);
	}

	@Test
	public void menuWithBadFieldStopsThere() throws Exception {
		// 第三项的 order 不是数字: 之前的项已存入, 之后的不再存
		restartSite("menu.txt", "2\t数码\tmenu_shuma.png", "two\t数码\tmenu_shuma.png");
		// initApp still reaches isinited, so a bad menu row does not hold up init; only the rows
		// after it are lost.
		initApp();
		assertEquals(Arrays.asList("首页", "女装"), menuTitles());
	}

	/** 在后台线程里抛出未捕获的异常 */
	private static void crash() throws Exception {
		Thread t = new Thread(() -> {
			throw new IllegalStateException("崩溃");
		});
		// Uncaught-exception handling runs on the dying thread, so join waits until the handler is
		// done before the asserts.
		t.start();
		t.join();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void crashSchedulesRestart() throws Exception {
		// The restart path is checked with debug off.
		assertFalse(GB.debug);
		long before = System.currentTimeMillis();
		crash();
		// get removes the alarm from the shadow's list; a missing alarm fails here with
		// NullPointerException.
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(PreferenceUtil.getLong("last_restart") >= before);
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** 记下 System.exit 而不退出 */
	static class NoExit extends SecurityManager {
		/**
		 * status is written on the crash thread and read on the test thread.
		 */
		volatile Integer status;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			// Throwing stops System.exit from ending the JVM after the status is stored.
			throw new SecurityException("exit " + status);
		}
	}

	/**
	 * Installing a SecurityManager is deprecated for removal, hence the suppression.
	 */
	@SuppressWarnings("removal")
	@Test
	public void secondCrashWithin6sExits() throws Exception {
		NoExit noExit = new NoExit();
		System.setSecurityManager(noExit);
		try {
			crash();
			assertNull(noExit.status);
			// Taking the first alarm empties the list, so the peek after the second crash sees
			// only alarms that crash scheduled.
			assertNotNull(alarms().getNextScheduledAlarm());
			// 6 秒内再次崩溃: 退出, 不再安排重启
			crash();
			assertEquals(Integer.valueOf(0), noExit.status);
			assertNull(alarms().peekNextScheduledAlarm());
			// 上次重启已是一分钟前: 再次安排重启
			noExit.status = null;
			// A last restart 60000 ms back is well outside the 6 s window, so the third crash
			// schedules a restart again instead of exiting.
			PreferenceUtil.putLong("last_restart", System.currentTimeMillis() - 60000);
			crash();
			assertNull(noExit.status);
			assertNotNull(alarms().getNextScheduledAlarm());
		} finally {
			// Removing the manager in finally keeps the exit hook from reaching other tests.
			System.setSecurityManager(null);
		}
	}

	/** 开机图可点 (站点配置) 且存有开机图: 点欢迎页的图, 浏览器打开开机图链接 */
	@Test
	public void welcomeImageClickOpensItsLink() {
		initApp();
		// The stored image address is the only thing set directly; the link asserted below comes
		// from the site config that initApp loaded.
		PreferenceUtil.putString("activity_welcome_img", site.url() + "img/welcome.png");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.activity_welcome_imageview).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(site.url() + "?m=page&a=welcome", intent.getStringExtra("url"));
	}
}
