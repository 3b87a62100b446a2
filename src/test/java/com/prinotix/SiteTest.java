package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.prinotix.gobal.GB;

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
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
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
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
