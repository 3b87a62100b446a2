/*
 * Runs MainActivity and CategoryActivity against the test site. It checks the home tabs, two-goods
 * rows, paging through pull-up and pull-down, the ad carousel and its dots, and the side menu
 * entries. It also checks the welcome image shown on a later start, error toasts, recreation, and
 * leaving while tabs load. Pages load on background threads, so most checks poll with waitFor or
 * move the paused main looper forward by a set time before reading views.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.CategoryActivity;
import com.prinotix.juanpi000.JifenShopActivity;
import com.prinotix.juanpi000.MainActivity;
import com.prinotix.juanpi000.RecyclerActivity;
import com.prinotix.juanpi000.SearchActivity;
import com.prinotix.juanpi000.UserActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.CircleFlowIndicator;
import com.prinotix.ui.ContentFrame;
import com.prinotix.ui.MyViewFlow;
import com.prinotix.utils.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 首页列表 (标签, 商品, 分页, 广告), 侧边菜单, 分类列表, 开机图 */
public class HomeTest extends SiteTest {

	/**
	 * initApp comes before the activity is built, so it starts from a freshly prepared app state.
	 */
	private static MainActivity startMain() {
		initApp();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Each child of the tab container is a TextView; their texts come back in display order.
	 */
	private static List<String> texts(LinearLayout container) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++)
			list.add(((TextView) container.getChildAt(i)).getText().toString());
		return list;
	}

	/** 第 pos 个标签页, 等它的商品显示出来 */
	private static ContentFrame frame(FragmentActivity a, int pagerId, int pos) {
		// This is the tag FragmentPagerAdapter gives the fragment for a position: the pager's id,
		// then the position.
		String tag = "android:switcher:" + pagerId + ":" + pos;
		// The fragment can exist before its adapter is set, so both are awaited, and then at least
		// one row past the headers.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& ((ContentFrame) a.getSupportFragmentManager().findFragmentByTag(tag)).adapter != null);
		ContentFrame cf = (ContentFrame) a.getSupportFragmentManager().findFragmentByTag(tag);
		ListView list = cf.refresh_listview.getRefreshableView();
		waitFor(() -> list.getChildCount() > list.getHeaderViewsCount());
		return cf;
	}

	/** 滚到列表中第 row 行 (不算头部), 读出左/右商品的文字: 标题, 价格, 原价 (划掉的), 天猫淘宝 */
	private static String[] item(ContentFrame cf, int row, boolean left) {
		ListView list = cf.refresh_listview.getRefreshableView();
		// Row numbers skip header views such as the ad. The 50 ms idle lets the list lay out the
		// selected row before it is read.
		list.setSelection(list.getHeaderViewsCount() + row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Only visible rows are children, so the child index is the list position minus the first
		// visible position.
		View v = list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
		int[] ids = left ? new int[] { R.id.refresh_item_title1, R.id.refresh_item_price1, R.id.refresh_item_discount1,
				R.id.refresh_item_tmtb1 } : new int[] { R.id.refresh_item_title2, R.id.refresh_item_price2,
				R.id.refresh_item_discount2, R.id.refresh_item_tmtb2 };
		String[] s = new String[4];
		for (int i = 0; i < 4; i++)
			s[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
		// Every row read also checks that the original price is drawn struck through.
		assertTrue((((TextView) v.findViewById(ids[2])).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		return s;
	}

	/** 手指在列表上竖直拖动 dy (下拉为正) 后松开 */
	private static void drag(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		// A pull-down starts 10 px from the top and a pull-up 10 px from the bottom. For dy -300
		// on an 800 px list, the finger goes 790, 715, 640, 565, 490.
		float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** 上拉 (滚到底后) 或下拉 (滚到顶后) 刷新, 等列表刷新完 */
	private static void pull(ContentFrame cf, boolean down) {
		ListView list = cf.refresh_listview.getRefreshableView();
		// Pull-up only triggers at the end of the list and pull-down only at the start, so the
		// list is scrolled there first.
		list.setSelection(down ? 0 : list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// 150 dp is turned into pixels so the drag passes the refresh threshold at any screen
		// density.
		drag(cf.refresh_listview, (down ? 150 : -150) * density);
		assertTrue(cf.refresh_listview.isRefreshing());
		// While a pull-down refresh runs, the tab's page counter has already gone back to 1.
		if (down)
			assertEquals(1, cf.activity.subCategoryPage[cf.titleNum]);
		// The extra 100 ms after refreshing ends lets the list lay out the new rows.
		waitFor(() -> !cf.refresh_listview.isRefreshing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static Intent appStarted() {
		// Activities started from non-activity contexts such as the ad views are recorded on the
		// application, not on the activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void homeList() {
		MainActivity main = startMain();
		LinearLayout tabs = main.findViewById(R.id.jp_indicator_text_container);
		waitFor(() -> tabs.getChildCount() > 0);
		assertEquals(Arrays.asList("精选", "女装", "数码"), texts(tabs));
		ContentFrame cf = frame(main, R.id.main_activity_viewpager, 0);
		ListView list = cf.refresh_listview.getRefreshableView();
		// Each list row holds two goods, so page 1's 10 goods fill 5 rows.
		assertEquals(5, list.getCount() - list.getHeaderViewsCount());
		assertEquals(Arrays.asList("夏季碎花连衣裙", "39.90", "89.80", "天猫"), Arrays.asList(item(cf, 0, true)));
		assertEquals(Arrays.asList("夏季修身连衣裙", "46.90", "103.80", "淘宝"), Arrays.asList(item(cf, 0, false)));
		// 广告轮播: 3 个圆点, 当前一张打开它的链接, 4.5 秒后换到下一张
		waitFor(() -> list.getHeaderViewsCount() == 1);
		MyViewFlow flow = cf.ad.view.findViewById(R.id.flow_ad_viewflow);
		CircleFlowIndicator dots = cf.ad.view.findViewById(R.id.flow_ad_viewflowindic);
		assertEquals(0, activeDot(dots, 3));
		flow.getSelectedView().performClick();
		assertEquals(site.url() + "?m=item&a=index&id=1001", appStarted().getStringExtra("url"));
		// After 4.5 seconds the carousel has moved on one slide, so dot 1 is filled and a click
		// opens the second ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(1, activeDot(dots, 3));
		flow.getSelectedView().performClick();
		assertEquals(site.url() + "?m=item&a=index&id=2001", appStarted().getStringExtra("url"));
		// 商品打开浏览器
		list.getChildAt(1).findViewById(R.id.refresh_item_linearlayout2).performClick();
		Intent intent = appStarted();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(site.url() + "?m=item&a=index&id=1002", intent.getStringExtra("url"));
		assertEquals("1002", intent.getStringExtra("iid"));
	}

	/** 画出指示器: 应有 count 个圆点, 返回实心 (当前) 的那个 */
	private static int activeDot(CircleFlowIndicator dots, int count) {
		// Drawing on a shadow canvas records each circle and its paint. The dot drawn with opaque
		// white paint is the current one, and if several were white the last would win.
		Canvas canvas = new Canvas();
		dots.draw(canvas);
		ShadowCanvas sc = shadowOf(canvas);
		assertEquals(count, sc.getCirclePaintHistoryCount());
		int active = -1;
		for (int i = 0; i < count; i++)
			if (sc.getDrawnCircle(i).paint.getColor() == 0xFFFFFFFF)
				active = i;
		return active;
	}

	@Test
	public void pagingAndPullDown() {
		MainActivity main = startMain();
		ContentFrame cf = frame(main, R.id.main_activity_viewpager, 0);
		ListView list = cf.refresh_listview.getRefreshableView();
		// 精选共 48 件 (10,10,10,10,8): 上拉依次接上后面的页
		for (int page = 2; page <= 5; page++) {
			pull(cf, false);
			assertEquals(page + 1, main.subCategoryPage[0]);
		}
		assertEquals(24, cf.adapter.getCount());
		assertEquals("超薄无线鼠标", item(cf, 23, false)[0]);
		assertEquals("夏季韩版雪纺衫", item(cf, 5, true)[0]);
		// 最后一页之后没有商品: 什么也不加, 页码不变
		pull(cf, false);
		assertEquals(24, cf.adapter.getCount());
		assertEquals(6, main.subCategoryPage[0]);
		// 下拉: 页码回到 1, 列表换成第 1 页
		pull(cf, true);
		// A pull-down reloads page 1, so the next page to ask for is 2.
		assertEquals(2, main.subCategoryPage[0]);
		assertEquals(5, list.getCount() - list.getHeaderViewsCount());
		assertEquals(Arrays.asList("夏季碎花连衣裙", "39.90", "89.80", "天猫"), Arrays.asList(item(cf, 0, true)));
	}

	/** 点首页左上角按钮打开侧边菜单, 等菜单项显示出来 */
	private static ListView openMenu(MainActivity main) {
		main.findViewById(R.id.btn_headleft).performClick();
		assertTrue(main.menu.isMenuShowing());
		ListView menu = main.findViewById(R.id.menu_listview);
		// The menu is laid out after it opens, so the test waits until every entry has a child
		// view.
		waitFor(() -> menu.getChildCount() == menu.getCount() && menu.getCount() > 0);
		return menu;
	}

	private static void clickEntry(ListView menu, int i) {
		// performItemClick with the child view, position and id acts like a tap on that entry. The
		// short idle runs whatever the click posts.
		menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	@Test
	public void sideMenu() {
		MainActivity main = startMain();
		assertFalse(main.menu.isMenuShowing());
		ListView menu = openMenu(main);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++)
			titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.menu_item_text)).getText().toString());
		assertEquals(Arrays.asList("首页", "女装", "数码", "晒单"), titles);
		// The first entry (home) only closes the menu and starts nothing.
		clickEntry(menu, 0);
		assertFalse(main.menu.isMenuShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// A category entry opens CategoryActivity with the entry's position and sets
		// GB.conf_is_pubu.
		clickEntry(menu, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("pos", -1));
		assertTrue(GB.conf_is_pubu);
		// The fourth entry opens RecyclerActivity with position 9990 instead of a category
		// position.
		clickEntry(menu, 3);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RecyclerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(9990, intent.getIntExtra("pos", -1));
		// 底部按钮和搜索栏
		main.findViewById(R.id.menu_bottom_btn1).performClick();
		assertEquals(UserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.menu_bottom_btn2).performClick();
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(site.url() + "?m=page&a=about", intent.getStringExtra("url"));
		assertEquals("关于我们", intent.getStringExtra("title"));
		main.findViewById(R.id.menu_bottom_btn3).performClick();
		assertEquals(JifenShopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.menu_search_btn).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void categoryList() {
		MainActivity main = startMain();
		clickEntry(openMenu(main), 2);
		CategoryActivity cat = next(main, CategoryActivity.class);
		assertEquals("数码", ((TextView) cat.findViewById(R.id.text_headcenter)).getText().toString());
		LinearLayout tabs = cat.findViewById(R.id.jp_indicator_text_container);
		waitFor(() -> tabs.getChildCount() > 0);
		assertEquals(Arrays.asList("全部数码", "充电宝"), texts(tabs));
		ContentFrame cf = frame(cat, R.id.base_fragment_activity_viewpager, 0);
		ListView list = cf.refresh_listview.getRefreshableView();
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals(5, list.getCount());
		assertEquals("迷你蓝牙耳机", item(cf, 0, true)[0]);
		// 第二个标签: 4 件充电宝 (先等页面自己选中第一个标签)
		waitFor(() -> ((TextView) tabs.getChildAt(0)).getCurrentTextColor() == Color.parseColor("#f8285c"));
		tabs.getChildAt(1).performClick();
		ContentFrame cf1 = frame(cat, R.id.base_fragment_activity_viewpager, 1);
		ViewPager pager = cat.findViewById(R.id.base_fragment_activity_viewpager);
		waitFor(() -> pager.getCurrentItem() == 1);
		// The 4 power banks fill 2 rows.
		assertEquals(2, cf1.adapter.getCount());
		assertTrue(item(cf1, 1, false)[0].contains("充电宝"));
	}

	@Test
	public void welcomeImage() throws Exception {
		// 第一次: 还没有开机图, 只下载站点的开机图
		initApp();
		// On the first start there is no stored image, so nothing covers the page; the site's
		// image is only downloaded.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = first.get();
		assertNull(main.findViewById(R.id.welcome_view_img_btn));
		waitFor(() -> !PreferenceUtil.getString("activity_welcome_img").equals(""));
		File img = new File(PreferenceUtil.getString("activity_welcome_img"));
		assertEquals(Environment.getExternalStorageDirectory(), img.getParentFile());
		// Bytes 1 to 3 of a PNG file read PNG, which shows the download is an image and not an
		// error page.
		assertEquals("PNG", new String(Files.readAllBytes(img.toPath()), 1, 3, "ISO-8859-1"));
		close(first);
		// 下一次: 上次的图盖在首页上 5 秒
		long created = SystemClock.uptimeMillis();
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		main = second.get();
		View btn = main.findViewById(R.id.welcome_view_img_btn);
		assertTrue(btn.isShown());
		// 盖在首页上: 它是首页根布局的最后一个子视图, 画在内容之上, 也先收到点击
		assertTrue(btn == main.root.getChildAt(main.root.getChildCount() - 1).findViewById(R.id.welcome_view_img_btn));
		// Just before 5 seconds from creation the image is still shown. 200 ms later it has been
		// removed from the layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 4900 - SystemClock.uptimeMillis()));
		assertTrue(btn.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(main.findViewById(R.id.welcome_view_img_btn));
		close(second);
		// 点开机图: 浏览器打开它的链接
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.welcome_view_img_btn).performClick();
		// Tapping the image ends the home page and opens the browser on the welcome address.
		assertTrue(main.isFinishing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(site.url() + "?m=page&a=welcome", intent.getStringExtra("url"));
	}

	/** 等首页的标签加载完, 再像用户退出一样关掉它 (否则它的广播会到下一个首页) */
	private static void close(ActivityController<MainActivity> controller) {
		LinearLayout tabs = controller.get().findViewById(R.id.jp_indicator_text_container);
		waitFor(() -> tabs.getChildCount() > 0);
		// Destroying the page after its tabs arrive keeps its late broadcasts from reaching the
		// next MainActivity in this test.
		controller.pause().stop().destroy();
	}

	/** 下拉刷新时页面解析出错或网络错误: 刷新都会结束, 并有提示 */
	@Test
	public void pullEndsOnParseOrNetworkError() {
		ContentFrame cf = frame(startMain(), R.id.main_activity_viewpager, 0);
		// Index 3 of the site-given settings is treated as a selector. Setting it to li[ makes
		// parsing fail, so the refresh must still end and show the parse-error toast.
		cf.array.set(3, "li[");// 站点给出的选择器有误
		pull(cf, true);
		assertEquals("数据解析错误", ShadowToast.getTextOfLatestToast());
		// With the site stopped, the next pull ends with the network-error toast.
		site.stop();
		pull(cf, true);
		assertEquals("网络错误 2", ShadowToast.getTextOfLatestToast());
	}

	/** 转屏等重建首页: 系统重建标签页, 它用新的首页; 旧首页关闭后它的广告不再轮播 */
	@Test
	public void recreatedThenOldAdStops() {
		initApp();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ContentFrame cf = frame(c.get(), R.id.main_activity_viewpager, 0);
		waitFor(() -> cf.refresh_listview.getRefreshableView().getHeaderViewsCount() == 1);
		MyViewFlow flow = cf.ad.view.findViewById(R.id.flow_ad_viewflow);
		// After recreate, the restored fragment must point at the new activity.
		c.recreate();
		String tag = "android:switcher:" + R.id.main_activity_viewpager + ":0";
		assertTrue(c.get() == ((ContentFrame) c.get().getSupportFragmentManager().findFragmentByTag(tag)).activity);
		int pos = flow.getSelectedItemPosition();
		// Ten idle seconds cover several ad intervals, yet the old flow stays on the same slide,
		// so its timer stopped with the old page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(pos, flow.getSelectedItemPosition());
	}

	/** 标签下载中离开, 回来后标签和页面出现; 页面自己选中第一个标签前就滑到第二页也不崩溃 (首页, 分类) */
	@Test
	public void tabsAfterLeavingWhileLoadingAndEarlySwipe() {
		initApp();
		leaveAndReturn(Robolectric.buildActivity(MainActivity.class), R.id.main_activity_viewpager);
		leaveAndReturn(Robolectric.buildActivity(CategoryActivity.class, new Intent().putExtra("pos", 1)),
				R.id.base_fragment_activity_viewpager);
	}

	static void leaveAndReturn(ActivityController<? extends FragmentActivity> c, int pagerId) {
		// The page is paused before the main looper has run, so the tab download finishes while it
		// is in the background.
		c.create().start().postCreate(null).resume().pause();// 主线程还没跑, 标签尚未下载
		// The private json list is read through reflection until the tab data has arrived.
		waitFor(() -> ReflectionHelpers.getField(c.get(), "json") != null
				&& !((List<?>) ReflectionHelpers.getField(c.get(), "json")).isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		c.resume().visible();
		LinearLayout tabs = c.get().findViewById(R.id.jp_indicator_text_container);
		waitFor(() -> tabs.getChildCount() > 1);
		ViewPager pager = c.get().findViewById(pagerId);
		// The swipe to page 2 is done right after the tabs appear, before the page selects its
		// first tab, and must not crash.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, pager.getCurrentItem());
	}

	/** 下拉刷新时站点已没有广告: 广告头移除, 轮播不再取空的广告表 */
	@Test
	public void pullWithNoAdsRemovesAdHeader() {
		ContentFrame cf = frame(startMain(), R.id.main_activity_viewpager, 0);
		ListView list = cf.refresh_listview.getRefreshableView();
		waitFor(() -> list.getHeaderViewsCount() == 1);
		// This address gives an ad list with no entries, so the next pull-down has no ads.
		GB.ad_url = site.url() + "app/sub/none.html";// {"data":[]}
		pull(cf, true);
		waitFor(() -> list.getHeaderViewsCount() == 0);
		// Five seconds of idling let the carousel timer fire; the test passes only if it no longer
		// reads the empty ad list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}
}
