/*
 * Holds the app's shared state as static fields, plus common helpers. gobalInit needs cx set
 * first: it builds the database, screen width, user agent, main-thread handler and shared webview,
 * then fetches app/config from siteurl. It copies that JSON into the URL and flag fields, and only
 * after that loads the menu from menu_url, setting isinited when the menu arrives. The other
 * helpers turn jsoup elements into string lists, open activities, restart the process through an
 * alarm, and post toasts to the main thread.
 */
package com.prinotix.gobal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.WelcomeActivity;
import com.prinotix.object.CItemDetail;
import com.prinotix.task.InitMenuAdapterTableTask;
import com.prinotix.task.WelcomeDownLoadImgTask;
import com.prinotix.ui.UserWebView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 全局变量与常用方法
 */
public class GB {

	/**
	 * Returned by getPackName while cx is still null.
	 */
	private static final String PACKAGE_NAME = "com.prinotix.juanpi013";

	public static Context cx;// 全局上下文, AppApplication 中设置
	public static DbUtils db;
	public static Handler handler;// ui线程
	public static UserWebView g_webview;// 共享的 webview (登录, 收藏, 积分, 消息)
	public static int screen_width = 0;
	public static boolean debug = false;// false: 崩溃后自动重启

	public static boolean isSetup = false;// 程序是否已启动
	public static boolean isinited = false;// 配置和菜单是否已加载
	public static boolean isSetupFromTxReceiver = false;// 是否由推送启动
	public static String isSetupFromTxReceiver_url = "";// 推送带来的地址

	public static String user_agent = "";
	public static String uid = "";
	public static int indicator_text_margin = 10;// 标题间距 dp

	// 站点地址 (设置), 其余的从站点配置 app/config 中读取
	public static String siteurl = "http://localhost:8080/";
	/**
	 * These URL fields stay empty until parseConfig fills them from app/config, so anything built
	 * on them, such as RegisterActivity's GB.site + page, needs the config loaded first.
	 */
	public static String site = "";
	public static String siteB = "";
	public static String menu_url = "";
	public static String ad_url = "";
	public static String jumpurl_iid = "";
	public static String likeurl = "";
	public static String search_json = "";
	public static String login_url = "";
	public static String thirdpart_url = "";
	public static String logout_url = "";
	public static String collect_url = "";
	public static String jifen_url = "";
	public static String jifne_shop_url = "";
	public static String message_url = "";
	public static String qiandao_url = "";
	public static String qiandao1_url = "";
	public static String help_url = "";
	public static String aboutusurl = "";
	public static String jifen_help = "";
	public static String welcome_img_url = "";
	public static String welcome_direct_url = "";
	public static String conf_share_appkey = "";

	/**
	 * parseConfig overwrites each flag only when its key is present in the config; otherwise the
	 * default written here stays.
	 */
	public static boolean conf_is_pubu = false;
	public static boolean conf_is_share = false;
	public static boolean conf_is_show_guide = false;
	public static boolean conf_is_user = true;
	public static boolean conf_is_welcome_clickable = false;
	public static boolean is_qq_login = false;
	public static boolean is_taobao_login = false;
	public static boolean is_weibo_login = false;
	public static boolean isad = true;
	public static int conf_welcome_delay_time = 2000;// 欢迎页停留时间 ms

	/**
	 * Both lists are shared by reference, so every caller sees the same contents until the clear
	 * helpers below empty them.
	 */
	public static ArrayList<CItemDetail> collectItems = new ArrayList<CItemDetail>();// 收藏
	public static ArrayList<CItemDetail> searchItems = new ArrayList<CItemDetail>();// 搜索结果

	/**
	 * 初始化: 数据库, 屏幕宽度, UA, 共享webview, 然后加载站点配置和菜单
	 */
	public static void gobalInit() {
		// The system property "juanpi.site" overrides the site root and falls back to the same
		// localhost value as the field; it must end with "/" because "app/config" is appended
		// directly.
		siteurl = System.getProperty("juanpi.site", "http://localhost:8080/");
		// cx must already be non-null here, because DbUtils.create and the calls after it
		// dereference it.
		db = DbUtils.create(cx);
		screen_width = cx.getResources().getDisplayMetrics().widthPixels;
		// Appending " juanpi013" lets the site tell app traffic apart from an ordinary browser;
		// the WebViews in RegisterActivity send this string.
		user_agent = WebSettings.getDefaultUserAgent(cx) + " juanpi013";
		// toast posts through this handler, so toasts reach the main thread even when they are
		// called from network callbacks.
		handler = new Handler(Looper.getMainLooper());
		g_webview = new UserWebView();

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, siteurl + "app/config", new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// Only the jsoup body text is kept, so HTML tags around the JSON are dropped
					// and entities such as &amp; are decoded first; jsoup also collapses
					// whitespace, which folds line breaks inside string values.
					parseConfig(Jsoup.parse(responseInfo.result).body().text());
				} catch (Exception e) {
					// On any parse failure the menu is never requested and isinited stays false.
					toast("配置数据出错: " + e.getMessage());
					return;
				}
				// The menu is fetched only after parseConfig has run, so menu_url holds the
				// configured address and not the empty default.
				new InitMenuAdapterTableTask() {
					@Override
					protected void onPostExecute(Document result) {
						// A null document means the menu download failed; isinited stays false and
						// nothing retries.
						if (result == null) {
							toast("网络错误, 菜单加载失败");
							return;
						}
						// The base task handles the document first, so isinited becomes true only
						// once the menu has been processed.
						super.onPostExecute(result);
						isinited = true;
					}
				}.execute(menu_url);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed config request shows a toast and stops; the config and menu are not
				// loaded and isinited stays false.
				toast("网络连接失败, 请检查网络后重试");
			}
		});
	}

	/**
	 * Each key is optional, and the current value is its fallback. For example, {"site":"a"}
	 * changes only site. Only text that is not a JSON object throws, and the caller turns that
	 * into a toast.
	 */
	private static void parseConfig(String json) throws Exception {
		JSONObject j = new JSONObject(json);
		site = j.optString("site", site);
		siteB = j.optString("siteB", siteB);
		menu_url = j.optString("menu_url", menu_url);
		ad_url = j.optString("ad_url", ad_url);
		jumpurl_iid = j.optString("jumpurl_iid", jumpurl_iid);
		likeurl = j.optString("likeurl", likeurl);
		search_json = j.optString("search_json", search_json);
		login_url = j.optString("login_url", login_url);
		thirdpart_url = j.optString("thirdpart_url", thirdpart_url);
		logout_url = j.optString("logout_url", logout_url);
		collect_url = j.optString("collect_url", collect_url);
		jifen_url = j.optString("jifen_url", jifen_url);
		jifne_shop_url = j.optString("jifne_shop_url", jifne_shop_url);
		message_url = j.optString("message_url", message_url);
		qiandao_url = j.optString("qiandao_url", qiandao_url);
		qiandao1_url = j.optString("qiandao1_url", qiandao1_url);
		help_url = j.optString("help_url", help_url);
		aboutusurl = j.optString("aboutusurl", aboutusurl);
		jifen_help = j.optString("jifen_help", jifen_help);
		welcome_img_url = j.optString("welcome_img_url", welcome_img_url);
		welcome_direct_url = j.optString("welcome_direct_url", welcome_direct_url);
		conf_share_appkey = j.optString("conf_share_appkey", conf_share_appkey);

		conf_is_pubu = j.optBoolean("conf_is_pubu", conf_is_pubu);
		conf_is_share = j.optBoolean("conf_is_share", conf_is_share);
		conf_is_show_guide = j.optBoolean("conf_is_show_guide", conf_is_show_guide);
		conf_is_user = j.optBoolean("conf_is_user", conf_is_user);
		conf_is_welcome_clickable = j.optBoolean("conf_is_welcome_clickable", conf_is_welcome_clickable);
		is_qq_login = j.optBoolean("is_qq_login", is_qq_login);
		is_taobao_login = j.optBoolean("is_taobao_login", is_taobao_login);
		is_weibo_login = j.optBoolean("is_weibo_login", is_weibo_login);
		isad = j.optBoolean("isad", isad);
		conf_welcome_delay_time = j.optInt("conf_welcome_delay_time", conf_welcome_delay_time);
	}

	/**
	 * 商品列表: 每个商品 [0 img, 1 title, 2 price, 3 discount, 4 tmall||taobao, 5 link, 6 iid]
	 * array: 0 name, 1 "", 2 rule, 3 xpath, 4 img_xpath, 5 title_xpath, 6 price_xpath,
	 * 7 discount_xpath, 8 tbtm_xpath, 9 link_xpath, 10 iid_xpath
	 */
	public static ArrayList<ArrayList<String>> getTbTmItem(Elements es, ArrayList<String> array) {
		// Builds one 7-string list per matched element, using the selectors at array indexes 4 to
		// 10; indexes 0 to 3 are not read here. A selector that matches nothing gives "" because
		// of text() on an empty selection or the null checks in the helpers.
		ArrayList<ArrayList<String>> items = new ArrayList<ArrayList<String>>();
		for (Element e : es) {
			ArrayList<String> item = new ArrayList<String>();
			// Only the first match is used for the image, link and id; the text fields join the
			// text of all matches.
			item.add(imgOf(e.select(array.get(4)).first()));
			item.add(e.select(array.get(5)).text());
			item.add(e.select(array.get(6)).text());
			item.add(e.select(array.get(7)).text());
			item.add(e.select(array.get(8)).text());
			item.add(linkOf(e.select(array.get(9)).first()));
			item.add(iidOf(e.select(array.get(10)).first()));
			items.add(item);
		}
		return items;
	}

	/**
	 * 瀑布流: 每项 [0 img, 1 title, 2 link, 3 user img, 4 user name]
	 * array: 0 name, 1 "", 2 rule, 3 xpath, 4 img_xpath, 5 title_xpath, 6 link_xpath,
	 * 7 uimg_xpath, 8 uname_xpath
	 */
	public static ArrayList<ArrayList<String>> getPubuItem(Elements es, ArrayList<String> array) {
		// Same scheme as getTbTmItem, but with five fields from selectors 4 to 8. The user avatar
		// at index 3 goes through imgOf as well, so lazy-loaded avatars are resolved too.
		ArrayList<ArrayList<String>> items = new ArrayList<ArrayList<String>>();
		for (Element e : es) {
			ArrayList<String> item = new ArrayList<String>();
			item.add(imgOf(e.select(array.get(4)).first()));
			item.add(e.select(array.get(5)).text());
			item.add(linkOf(e.select(array.get(6)).first()));
			item.add(imgOf(e.select(array.get(7)).first()));
			item.add(e.select(array.get(8)).text());
			items.add(item);
		}
		return items;
	}

	// 图片地址: 懒加载的 d-src, 没有则 src
	private static String imgOf(Element img) {
		// A null element, meaning the selector found nothing, gives "".
		if (img == null)
			return "";
		// absUrl resolves the attribute against the document's base URI and gives "" when the
		// attribute is absent or cannot be resolved, which triggers the src fallback.
		String url = img.absUrl("d-src");
		if (url.equals(""))
			url = img.absUrl("src");
		return url;
	}

	private static String linkOf(Element a) {
		if (a == null)
			return "";
		// A relative href becomes absolute; a missing one gives "".
		return a.absUrl("href");
	}

	// 商品id: data-pid 属性, 没有则文字
	private static String iidOf(Element e) {
		if (e == null)
			return "";
		// attr gives "" for a missing attribute, so the element text is used instead.
		String iid = e.attr("data-pid");
		if (iid.equals(""))
			iid = e.text();
		// Trimming removes whitespace around ids taken from the element text.
		return iid.trim();
	}

	public static int getScreenMiddlePos(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Half the display width in pixels with integer division, so 1080 gives 540 and 1081 also
		// gives 540.
		return metric.widthPixels / 2;
	}

	public static String getPackName() {
		if (cx == null)
			return PACKAGE_NAME;
		return cx.getPackageName();
	}

	/** 从全局上下文打开 (新任务) */
	public static void openActivityAndRemainCurrent(Class<?> cls, Intent intent) {
		// The caller's intent is modified in place. FLAG_ACTIVITY_NEW_TASK is required because cx
		// is not an Activity.
		intent.setClass(cx, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cx.startActivity(intent);
	}

	public static void openActivityAndRemainCurrent(Activity activity, Class<?> cls, Intent intent) {
		intent.setClass(activity, cls);
		activity.startActivity(intent);
	}

	/** key 为 "null" 或 value 为 null 时不带参数 */
	public static void openActivityAndRemainCurrent(Activity activity, Class<?> cls, String key, String value) {
		// GuideActivity passes key "null" with a null value to open a screen with no extra.
		Intent intent = new Intent(activity, cls);
		if (key != null && !key.equals("null") && value != null)
			intent.putExtra(key, value);
		activity.startActivity(intent);
	}

	public static void openActivityAndDeleteCurrent(Activity activity, Class<?> cls, Intent intent) {
		// The new screen is started before finish, so the current one leaves the back stack.
		openActivityAndRemainCurrent(activity, cls, intent);
		activity.finish();
	}

	public static void openActivityAndDeleteCurrent(Activity activity, Class<?> cls, String key, String value) {
		openActivityAndRemainCurrent(activity, cls, key, value);
		activity.finish();
	}

	/**
	 * ms 毫秒后重新启动程序, 并结束当前进程
	 */
	public static void restartApp(Context context, long ms) {
		// The intent rebuilds a launcher-style start of WelcomeActivity in a new task.
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_CANCEL_CURRENT replaces any pending intent already registered with request code 0,
		// so repeated restarts keep only the latest one.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The RTC alarm uses wall-clock time and does not wake a sleeping device.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + ms, pi);
		// The process is killed right after the alarm is scheduled, so no code after this call
		// runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void StartBrowser(String url) {
		Intent intent = new Intent();
		// BrowserActivity reads the address from the "url" extra; the activity starts in a new
		// task from the global context.
		intent.putExtra("url", url);
		openActivityAndRemainCurrent(BrowserActivity.class, intent);
	}

	/**
	 * 启动后台任务
	 */
	public static void StartCenterService(String name, String param) {
		// Only the name "WelcomeDownLoadImgTask" starts anything: a download of welcome_img_url.
		// Any other name does nothing.
		if (name.equals("WelcomeDownLoadImgTask")) {
			new WelcomeDownLoadImgTask(welcome_img_url).execute();
		}
	}

	/** 腾讯MTA页面统计的替代: 记录页面 */
	public static void tencentMtaBegin(Context context) {
		// Writes to logcat under tag MTA, for example "page begin GuideActivity".
		Log.i("MTA", "page begin " + context.getClass().getSimpleName());
	}

	public static void tencentMtaEnd(Context context) {
		Log.i("MTA", "page end " + context.getClass().getSimpleName());
	}

	public static void toast(final String msg) {
		// Before gobalInit sets handler, a fresh main-looper handler is used, so toast can be
		// called from any thread; cx must still be set by the time the runnable runs.
		Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(cx, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void loginfo(String msg) {
		Log.i("juanpi", msg);
	}

	public static void clearCollectItemsArray() {
		collectItems.clear();
	}

	public static void clearSearchItemsArray() {
		searchItems.clear();
	}
}
