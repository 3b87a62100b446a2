package com.prinotix.juanpi000;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.receiver.TxXGReceiver;
import com.prinotix.ui.UserWebView;
import com.prinotix.utils.JSEscape;
import com.tencent.android.tpush.XGPushManager;

public class BrowserActivity extends Activity implements View.OnClickListener {

	public static String LIKE_SUCCESS = GB.getPackName() + "LIKE_SUCCESS";
	public static String LIKE_FAIL = GB.getPackName() + "LIKE_FAIL";
	public static String LIKE_UID = GB.getPackName() + "LIKE_UID";
	public static String QIANDAO_SUCC = GB.getPackName() + "QIANDAO_SUCC";

	private WebView webView;
	
	private WebView webView_b;
	
	private BrowserReceiver browserReceiver;

	private ImageButton head_left, head_right;
	private ImageView head_img;
	private TextView head_tv;

	private LinearLayout browser_bottom;
	
	private LinearLayout btn_like;
	public ImageView browser_like;
	public TextView browser_back, browser_like_text;
	public TextView btn_headright_register;


	private LinearLayout browser_like_bg;

	public ImageView browser_share;


	private ProgressBar bar;

	public BrowserActivity() {
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		webView = (WebView) findViewById(R.id.browser_webview);
		webView_b = new WebView(this);
		bar = (ProgressBar) findViewById(R.id.web_progressbar1);

		initHeaderAndFooter();// 初始化頁頭和页尾

		initWebView();

		loadLink();

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, because getAllLike and the like button use this field rather
		// than the intent.
		iid = getIntent().getStringExtra("iid");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LIKE_SUCCESS);
		intentFilter.addAction(LIKE_FAIL);
		intentFilter.addAction(LIKE_UID);
		intentFilter.addAction(UserWebView.UWV_R2);
		intentFilter.addAction(TxXGReceiver.XG);
		browserReceiver = new BrowserReceiver();
		// Only senders holding this permission can deliver. Registered here and unregistered in
		// onPause, so the two calls must stay paired or the receiver leaks.
		registerReceiver(browserReceiver, intentFilter, GB.getPackName() + ".permission.BROADCAST", null);// 只收本应用的广播

		if (iid == null || iid.equals("")) {
			browser_like_bg.setVisibility(View.GONE);
		}

		// Reloads the site into the shared GB.g_webview each time this screen becomes visible.
		GB.g_webview.loadUrl(GB.site);

		XGPushManager.onActivityStarted(this);
		GB.tencentMtaBegin(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(browserReceiver);

		XGPushManager.onActivityStoped(this);
		GB.tencentMtaEnd(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// webView_b is created in code rather than the layout, so it is destroyed here explicitly.
		webView_b.destroy();
	}

	public class BrowserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String act = i.getAction();

			if (act.equals(LIKE_SUCCESS)) {
				String cancel = GB.cx.getString(R.string.cancel);
				String like_msg = JSEscape.unescape(i
						.getStringExtra("like_msg"));

				// The message contains the localized "cancel" text only when the item was removed
				// from favourites, so the button returns to the uncollected look.
				if (like_msg.indexOf(cancel) >= 0) {
					browser_like
							.setBackgroundResource(R.drawable.ic_unfavor_s);
					
					browser_like_text.setTextColor(Color.parseColor("#999999"));
					browser_like_text.setText(GB.cx
							.getString(R.string.collect));
				} else {
					browser_like.setBackgroundResource(R.drawable.ic_favor_s);
					browser_like_text.setTextColor(Color.parseColor("#f8285c"));
					browser_like_text.setText(GB.cx
							.getString(R.string.collected));
				}

			} else if (act.equals(LIKE_FAIL)) {

			} else if (act.equals(LIKE_UID)) {
				getAllLike(i.getStringExtra("uid"));
			} else if (act.equals(UserWebView.UWV_R2)) {
				// Acts only while the shared view shows the site. With a known uid it queries the
				// like state directly; otherwise it asks the page's script for the uid.
				if (GB.g_webview.webview.getUrl().indexOf(GB.site) >= 0) {
					if (GB.uid != null && !GB.uid.equals("")) {
						getAllLike(GB.uid);
					} else {
						GB.g_webview
								.loadUrl("javascript:mobile.ready_get_uid();");
					}

				}
			} else if (act.equals(TxXGReceiver.XG)) {
				webView.loadUrl(i.getStringExtra("url"));
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.browser_share:
			openMyShare();
			break;
		case R.id.browser_like:

			if (iid == null || iid.equals("")) {
				// 如果iid=null 表示不是商品连接不要执行喜欢功能

			} else {
				GB.g_webview.loadUrl("javascript:mobile.like('" + iid + "');");
			}
			break;
		case R.id.browser_back:
			if (webView.canGoBack()) {
				// Going back through page script runs only when the WebView reports history to go
				// back to.
				webView.loadUrl("javascript:history.go(-1);");
			}
			break;
		case R.id.btn_headleft:
			finish();
			break;
		case R.id.btn_headright_register:
			webView.reload();
			break;
		default:
			break;
		}
	}

	private String iid = "";

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {

		webView.getSettings().setJavaScriptEnabled(true);
		webView_b.getSettings().setJavaScriptEnabled(true);
		// webView_b is never shown, so skipping images saves traffic.
		webView_b.getSettings().setBlockNetworkImage(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar hides. Any lower value shows it again, so a new load after
				// completion re-displays it.
				if (newProgress == 100) {
					bar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// A title from the intent always wins. The host-based title is used only when none
				// was given.
				String tit =getIntent().getStringExtra("title");
				
				if (tit==null || tit.equals("")) {
					String[] arr = url.split("/");
					if (arr.length < 3)
						return;// 没有主机部分, 如空白页

					// The exact login host is tested first because it would also match the broader
					// "taobao.com" check.
					if (arr[2].equals("login.m.taobao.com")) {
						head_tv.setText("手机淘宝网 - 会员登录");
					} else if (arr[2].indexOf("taobao.com") >= 0) {
						head_tv.setText("淘宝网");
					} else if (arr[2].indexOf("tmall.com") >= 0) {
						head_tv.setText("天猫商城");
					}
				}
			}
		});
		webView_b.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				GB.loginfo("webView_b onPageStarted  " + url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				GB.loginfo("webView_b onPageFinished  " + url);
			}
		});
	}



	private void initHeaderAndFooter() {
		head_left = (ImageButton) findViewById(R.id.btn_headleft);
		head_tv = (TextView) findViewById(R.id.text_headcenter);
		head_img = (ImageView) findViewById(R.id.imageview_headcenter);
		head_right = (ImageButton) findViewById(R.id.btn_headright);

		browser_bottom = (LinearLayout) findViewById(R.id.browser_bottom);

		browser_like = (ImageView) findViewById(R.id.browser_like);
		browser_like_text = (TextView) findViewById(R.id.browser_like_text);
		browser_back = (TextView) findViewById(R.id.browser_back);
		btn_headright_register = (TextView) findViewById(R.id.btn_headright_register);

		browser_like_bg = (LinearLayout) findViewById(R.id.browser_like_bg);


		browser_share = (ImageView) findViewById(R.id.browser_share);

		head_tv.setText(getString(R.string.browser));

		String header = getIntent().getStringExtra("header");
		String title = getIntent().getStringExtra("title");

		String menu_about = GB.cx.getResources().getString(R.string.menu_about);
		String help_center = GB.cx.getResources().getString(R.string.help);
		
		
		
		// Three layouts: the about page has no refresh or bottom bar; header "1" or help hides
		// both; every other case gets refresh plus the like/back bottom bar.
		if (title != null && title.equals(menu_about)) {
			head_left
					.setBackgroundResource(R.drawable.header_left_back_selector);
			head_img.setVisibility(View.GONE);
			head_tv.setVisibility(View.VISIBLE);
			head_tv.setText(title);
			head_right
					.setBackgroundResource(R.drawable.bg_null);
			head_right.setOnClickListener(null);
			head_left.setOnClickListener(this);
			browser_bottom.setVisibility(View.GONE);
		} else if ((header != null && header.equals("1")) || (title!=null && title.equals(help_center))) { // 1 无刷新
			head_left
					.setBackgroundResource(R.drawable.header_left_back_selector);
			head_img.setVisibility(View.GONE);
			head_tv.setVisibility(View.VISIBLE);
			head_tv.setText(getString(R.string.browser));
			head_right.setVisibility(View.INVISIBLE);
			head_right.setOnClickListener(null);
			head_left.setOnClickListener(this);
			browser_bottom.setVisibility(View.GONE);
		} else {
			head_left
					.setBackgroundResource(R.drawable.header_left_back_selector);
			head_img.setVisibility(View.GONE);
			head_tv.setVisibility(View.VISIBLE);
			head_right.setVisibility(View.GONE);

			btn_headright_register.setVisibility(View.VISIBLE);
			browser_like_bg.setVisibility(View.VISIBLE);
			btn_headright_register.setText(getString(R.string.refresh));
			btn_headright_register.setOnClickListener(this);
			
			
			browser_bottom.setVisibility(View.VISIBLE);
			head_right
					.setOnClickListener(null);
			browser_like.setOnClickListener(this);
			head_left.setOnClickListener(this);
			browser_back.setOnClickListener(this);
		}

		// Applied after the branches, so a notice page always loses the bottom bar.
		if (title != null && title.equals(getString(R.string.notic))) {
			browser_bottom.setVisibility(View.GONE);
		}

		// Config flags come last so they override whatever the branches made visible.
		if (!GB.conf_is_user) {
			browser_like_bg.setVisibility(View.GONE);
			browser_like.setVisibility(View.GONE);
			browser_like_text.setVisibility(View.GONE);
			browser_like.setOnClickListener(null);
		}


		if (GB.conf_is_share) {
			browser_share.setVisibility(View.VISIBLE);
			browser_share.setOnClickListener(this);
		}

	}

	private void loadLink() {
		// A URL left by the push receiver takes precedence and is cleared before loading, so it
		// opens only once.
		if (!GB.isSetupFromTxReceiver_url.equals("")) {
			String receiverUrl = GB.isSetupFromTxReceiver_url;
			GB.isSetupFromTxReceiver_url = "";
			webView.loadUrl(receiverUrl);
		} else {
			try {
				String iid = getIntent().getStringExtra("iid");
				// With an item id, the visible view shows the item detail page. The passed url
				// loads in the off-screen webView_b, whose images are blocked.
				if (iid != null && !iid.trim().equals("")) {
					webView.loadUrl("https://detail.m.tmall.com/item.htm?id="
							+ iid);
					webView_b
							.loadUrl(getIntent().getStringExtra("url"));
				} else {
					webView.loadUrl(getIntent().getStringExtra("url"));
				}
			} catch (Exception e) {
			}
		}

	}

	private void getJson() {

	}

	private Handler handler = new Handler();

	public void getAllLike(String uid) {
		// The uid is stored globally even when the request is skipped for a missing iid.
		GB.uid = uid;
		if (uid == null || uid.trim().equals("") || iid == null
				|| iid.trim().equals("")) {
			return;
		}
		HttpUtils http = new HttpUtils();
		// Expiry 0 prevents a cached response, so the like state is always fetched fresh.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, GB.likeurl + "?uid=" + uid
				+ "&iid=" + iid, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A response containing "iidinside" means this item is already collected.
				if (responseInfo.result.indexOf("iidinside") >= 0) {
					browser_like.setBackgroundResource(R.drawable.ic_favor_s);
					browser_like_text.setTextColor(Color.parseColor("#f8285c"));
					browser_like_text.setText(GB.cx
							.getString(R.string.collected));
				} else {
					browser_like
							.setBackgroundResource(R.drawable.ic_unfavor_s);
					browser_like_text.setTextColor(Color.parseColor("#999999"));
					browser_like_text.setText(GB.cx
							.getString(R.string.collect));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	public void openMyShare() {
		// Without the share flag this method does nothing, even if called directly.
		if (GB.conf_is_share) {
			OnekeyShare oks = new OnekeyShare();
			oks.disableSSOWhenAuthorize();

			oks.setTitle(getString(R.string.app_name) + " - 精选推荐");
			oks.setTitleUrl(getIntent().getStringExtra("titleUrl"));
			oks.setText(getIntent().getStringExtra("title") + " 请猛戳:"
					+ getIntent().getStringExtra("titleUrl"));
			oks.setImageUrl(getIntent().getStringExtra("imageUrl"));
			oks.setUrl(getIntent().getStringExtra("titleUrl"));
			oks.setComment("快去看看，很多惊喜!!!");
			oks.setSite(getString(R.string.app_name) + " app");
			oks.setSiteUrl(getIntent().getStringExtra("titleUrl"));
			// 启动分享GUI
			
			oks.setDialogMode();
			oks.show(this);
		}
	}

}
