/*
 * Bridges the page's script to the app: the WebView page calls these methods, and each one answers
 * with an Intent that only this app's package receives, sent through GB.handler. getHtml, toast
 * and sendBC act at once. ready_get_uid and like first read the WebView cookie for GB.site on the
 * calling thread. Then they run a GET on a new thread, so the site still sees the logged-in
 * session, and broadcast what the page's body text says.
 */
package com.prinotix.object;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.ui.UserWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * 网页中的 js 对象 "mobile"
 * 需要站点的操作在后台线程用 http 请求完成, 带上 webview 的 cookie (登录会话)
 */
public class UserObject {

	/** 页面把自己的 html 交给程序 */
	@JavascriptInterface
	public void getHtml(String html) {
		// The html is stored before the broadcast is posted, so a receiver of UWV_GET_HTML can
		// read it from htmlstr.
		GB.g_webview.htmlstr = html;
		broadcast(new Intent(UserWebView.UWV_GET_HTML));
	}

	@JavascriptInterface
	public void toast(String msg) {
		GB.toast(msg);
	}

	@JavascriptInterface
	public void sendBC(String action) {
		broadcast(new Intent(action));
	}

	/** 签到成功 */
	@JavascriptInterface
	public void qiandao_succ() {
		broadcast(new Intent(BrowserActivity.QIANDAO_SUCC));
	}

	/** 取得登录用户的 uid, 以 LIKE_UID 广播 */
	@JavascriptInterface
	public void ready_get_uid() {
		final String url = GB.site + "?m=user&a=uid";
		// The cookie is read before the thread starts. If the site has no cookie this is null, and
		// getBodyText then sends no Cookie header.
		final String cookie = CookieManager.getInstance().getCookie(GB.site);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The whole body text, trimmed, is taken as the uid. A network failure is only
					// logged, so no LIKE_UID broadcast is sent in that case.
					String uid = getBodyText(url, cookie).trim();
					Intent intent = new Intent(BrowserActivity.LIKE_UID);
					intent.putExtra("uid", uid);
					broadcast(intent);
				} catch (IOException e) {
					GB.loginfo("ready_get_uid: " + e.getMessage());
				}
			}
		}).start();
	}

	/** 喜欢/取消喜欢 商品 */
	@JavascriptInterface
	public void like(String iid) {
		final String cookie = CookieManager.getInstance().getCookie(GB.site);
		final String url;
		try {
			// URLEncoder.encode declares UnsupportedEncodingException, an IOException, which is
			// why the catch block is here; it answers with LIKE_FAIL without starting a request.
			url = GB.site + "?m=item&a=like&id=" + URLEncoder.encode(iid, "UTF-8");
		} catch (IOException e) {
			broadcast(new Intent(BrowserActivity.LIKE_FAIL));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent;
				try {
					// Only a JSON body with status 1 gives LIKE_SUCCESS carrying msg. Any other
					// status, unparsable text or network error ends in LIKE_FAIL, so each request
					// sends exactly one broadcast.
					JSONObject result = new JSONObject(getBodyText(url, cookie));
					if (result.optInt("status") == 1) {
						intent = new Intent(BrowserActivity.LIKE_SUCCESS);
						intent.putExtra("like_msg", result.optString("msg"));
					} else {
						intent = new Intent(BrowserActivity.LIKE_FAIL);
					}
				} catch (Exception e) {
					intent = new Intent(BrowserActivity.LIKE_FAIL);
				}
				broadcast(intent);
			}
		}).start();
	}

	/** GET url, 返回页面 body 的文字 */
	private static String getBodyText(String url, String cookie) throws IOException {
		// Both timeouts are 30 seconds. A non-2xx answer makes getInputStream throw, and that
		// IOException reaches the caller.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("User-Agent", GB.user_agent);
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		// The nested finally blocks close the stream and then disconnect, even when parsing
		// throws.
		try {
			InputStream in = conn.getInputStream();
			try {
				return Jsoup.parse(in, "UTF-8", url).body().text();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** 在ui线程发送广播 */
	private static void broadcast(final Intent intent) {
		// setPackage limits the broadcast to this app. sendBroadcast runs later on GB.handler's
		// thread, whichever thread called broadcast.
		intent.setPackage(GB.cx.getPackageName());// 只发给本应用
		GB.handler.post(new Runnable() {
			@Override
			public void run() {
				GB.cx.sendBroadcast(intent);
			}
		});
	}
}
