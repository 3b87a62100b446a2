/*
 * Shows the user-center screen and works out whether the user is logged in by driving the shared
 * web view `GB.g_webview` and reading what it loads, not by calling an API. On each resume the
 * panel goes back to a disabled "checking" state. The first time, a JSON config is fetched that
 * gives the login URL, the user URL and two CSS selectors; after that the known login URL is
 * reloaded. `UserReceiver` handles the web view's broadcasts and uses the current URL to choose
 * the state. On the user URL it counts as logged in and scrapes the avatar and username from the
 * page HTML. On the login URL it counts as logged out and re-enables the login button. Any other
 * URL sends the web view to the user URL. The receiver is registered in `onResume` and
 * unregistered in `onPause`, so broadcasts are only handled while the screen is in the foreground.
 */
package com.prinotix.juanpi000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.CircleImageView;
import com.prinotix.ui.UserWebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class UserActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout activity_user_item1,activity_user_item2,activity_user_item3,activity_user_item4,activity_user_item5,activity_user_item7;
	private Button activity_user_login_register_btn;
	private LinearLayout activity_not_login_parent;
	private LinearLayout activity_user_logined_parent;
	private CircleImageView activity_user_touxiang;
	private TextView activity_user_un_text;
	/**
	 * `loginurl` stays empty until the config JSON has been parsed, and `onResume` uses that
	 * emptiness to decide between fetching the config and reusing it.
	 */
	private String loginurl = "",userurl = "";
	/**
	 * The two selectors come from the config JSON. `face_img_url` and `username` are filled by
	 * scraping and are passed on when the logged-in panel is tapped.
	 */
	private String face_img_selector = "",un_string_selector = "",face_img_url = "",username = "";
	private String old_str = "",new_str = "";
	/**
	 * Holds the `load_url` extra of the most recent `UWV_R1` broadcast. It is compared with
	 * `loginurl` one second after the login page is detected.
	 */
	private String pagestart = "";
	private UserReceiver userReceiver;
	private ImageButton btn_headleft,btn_headright;
	private TextView text_headcenter,btn_headright_register;
	private ImageView imageview_headcenter;
	public Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		initHeader();
		initUi();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		registerUserReceiver();
		// Every resume starts from the logged-out view with the button disabled and no listener.
		// The login screen can only be opened once `resetLoginRegisterBtn` runs.
		activity_user_logined_parent.setVisibility(View.GONE);
		activity_not_login_parent.setVisibility(View.VISIBLE);
		activity_user_login_register_btn.setBackgroundResource(R.drawable.activity_login_login_btn_forbidden_shape);
		activity_user_login_register_btn.setOnClickListener(null);
		activity_user_login_register_btn.setText(getString(R.string.checking_login_state));
		// The config is fetched at most once per activity instance. Later resumes reload the known
		// login URL, which starts the same broadcast flow.
		if(loginurl.equals("")){
			getUserJson();
		}
		else{
			GB.g_webview.loadUrl(loginurl);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in `onResume`. Each resume creates a new receiver, so the
		// one unregistered here is always the latest.
		unregisterReceiver(userReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.btn_headleft://返回
			finish();
			break;
		case R.id.activity_user_item1://我的订单
			intent = new Intent();
			intent.putExtra("url", "http://tm.m.taobao.com/order_list.htm?statusId=4");
			intent.putExtra("header", "1");
			GB.openActivityAndRemainCurrent(UserActivity.this, BrowserActivity.class, intent);
			break;
		case R.id.activity_user_item2://我的购物车
			intent = new Intent();
			intent.putExtra("url", "http://h5.m.taobao.com/awp/base/bag.htm");
			intent.putExtra("header", "1");
			GB.openActivityAndRemainCurrent(UserActivity.this, BrowserActivity.class, intent);
			break;
		case R.id.activity_user_item3://关注
			GB.openActivityAndRemainCurrent(UserActivity.this, CollectActivity.class, new Intent());
			break;
		case R.id.activity_user_item4://我的积分
			GB.openActivityAndRemainCurrent(UserActivity.this, JifenActivity.class, new Intent());
			break;
		case R.id.activity_user_item5://我的消息
			GB.openActivityAndRemainCurrent(UserActivity.this, MessageActivity.class, new Intent());
			break;
		case R.id.activity_user_item7://帮助
			intent = new Intent();
			intent.putExtra("url", GB.help_url);
			intent.putExtra("title", getString(R.string.help));
			GB.openActivityAndRemainCurrent(UserActivity.this, BrowserActivity.class, intent);
			break;
		case R.id.activity_user_login_register_btn://登录注册
			GB.openActivityAndRemainCurrent(UserActivity.this, LoginActivity.class, new Intent());
			break;
		// This panel only reacts to taps while `UserReceiver` has attached the listener, which
		// happens when the user URL is detected.
		case R.id.activity_user_logined_parent://已登录用户状态
			intent = new Intent();
			intent.putExtra("head_img", face_img_url);
			intent.putExtra("username", username);
			GB.openActivityAndRemainCurrent(UserActivity.this, MyDeatilActivity.class, intent);
			break;
		}
		
	}
	
	public void initHeader(){
		btn_headleft = (ImageButton) findViewById(R.id.btn_headleft);
		btn_headright = (ImageButton) findViewById(R.id.btn_headright);
		text_headcenter = (TextView) findViewById(R.id.text_headcenter);
		imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
		btn_headright_register = (TextView) findViewById(R.id.btn_headright_register);
		imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		btn_headright.setBackgroundResource(R.drawable.header_right_set_selector);
		btn_headright.setVisibility(View.GONE);
		btn_headright_register.setVisibility(View.GONE);
		imageview_headcenter.setVisibility(View.GONE);
		text_headcenter.setVisibility(View.VISIBLE);
		text_headcenter.setText(getString(R.string.menu_user));
		text_headcenter.setTextSize(20);
		btn_headleft.setOnClickListener(this);
	}
	
	public void initUi(){
		activity_user_item1 = (LinearLayout) findViewById(R.id.activity_user_item1);
		activity_user_item2 = (LinearLayout) findViewById(R.id.activity_user_item2);
		activity_user_item3 = (LinearLayout) findViewById(R.id.activity_user_item3);
		activity_user_item4 = (LinearLayout) findViewById(R.id.activity_user_item4);
		activity_user_item5 = (LinearLayout) findViewById(R.id.activity_user_item5);
		activity_user_item7 = (LinearLayout) findViewById(R.id.activity_user_item7);
		activity_user_login_register_btn = (Button) findViewById(R.id.activity_user_login_register_btn);
		activity_not_login_parent = (LinearLayout) findViewById(R.id.activity_not_login_parent);
		activity_user_logined_parent = (LinearLayout) findViewById(R.id.activity_user_logined_parent);
		activity_user_touxiang = (CircleImageView) findViewById(R.id.activity_user_touxiang);
		activity_user_un_text = (TextView) findViewById(R.id.activity_user_un_text);
		activity_user_item1.setOnClickListener(this);
		activity_user_item2.setOnClickListener(this);
		activity_user_item3.setOnClickListener(this);
		activity_user_item4.setOnClickListener(this);
		activity_user_item5.setOnClickListener(this);
		activity_user_item7.setOnClickListener(this);
		activity_user_logined_parent.setOnClickListener(this);
		// Starts the button in the same disabled "checking" state that `onResume` sets again
		// later.
		activity_user_login_register_btn.setBackgroundResource(R.drawable.activity_login_login_btn_forbidden_shape);
		activity_user_login_register_btn.setOnClickListener(null);
		activity_user_login_register_btn.setText(getString(R.string.checking_login_state));
	}
	
	public void getUserJson(){
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, GB.login_url,
			    new RequestCallBack<String>() {
					@Override
			        public void onSuccess(ResponseInfo<String> responseInfo) {
			    			// The response is parsed as HTML and the JSON is taken from the text
			    			// of `<body>`. An empty body leads to the error toast below.
			    			String json = Jsoup.parse(responseInfo.result,GB.site).select("body").get(0).text();
			    			if(json != null && !json.equals("")){
			    				try {
									JSONObject jobj = new JSONObject(json);
									loginurl = jobj.getString("login_url");
									userurl = jobj.getString("user_url");
					    			// The selectors in the config use single quotes, which are
					    			// turned into double quotes before Jsoup uses them. For
					    			// example, `img[class='a']` becomes `img[class="a"]`.
					    			face_img_selector = jobj.getString("face_img").replaceAll("'", "\"");
					    			un_string_selector = jobj.getString("un_string").replaceAll("'", "\"");
									// No state is set directly here; loading the login page makes
									// the web view send the broadcasts that `UserReceiver` turns
									// into the logged-in or logged-out view.
									GB.g_webview.loadUrl(loginurl);
								} catch (JSONException e) {
									// A missing key throws, the message is toasted and the web
									// view is not loaded. Fields assigned before the failing key
									// keep their new values.
									GB.toast(e.getMessage());
								}
			    			}
			    			else{
			    				GB.toast("获取登录页地址出错");
			    			}
			        }


					@Override
					public void onFailure(HttpException error, String msg) {
						// On network failure only a toast appears, and the button stays in its
						// disabled "checking" state.
						GB.toast("获取登录页地址出错"+",原因: "+msg);
					}
			    });
	}
	
	public void registerUserReceiver(){
		IntentFilter filter = new IntentFilter();
		// `UWV_R1` records a page-start URL, `UWV_R2` triggers the URL check, and `UWV_GET_HTML`
		// triggers scraping.
		filter.addAction(UserWebView.UWV_R1);
		filter.addAction(UserWebView.UWV_R2);
		filter.addAction(UserWebView.UWV_GET_HTML);
		userReceiver = new UserReceiver();
		registerReceiver(userReceiver, filter);
	}
	
	public class UserReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if(act.equals(UserWebView.UWV_R1)){
				pagestart = intent.getStringExtra("load_url");
			}
			else if(act.equals(UserWebView.UWV_R2)){
				// The URL must match exactly, so a URL that differs only in query or trailing
				// slash falls through to the final branch.
				if(GB.g_webview.webview.getUrl().equals(userurl)){
					activity_not_login_parent.setVisibility(View.GONE);
					activity_user_logined_parent.setVisibility(View.VISIBLE);
					activity_user_logined_parent.setOnClickListener(UserActivity.this);
					// This script wraps the whole document in `<html>` tags and passes it to
					// `mobile.getHtml`. The `UWV_GET_HTML` branch then reads the captured HTML
					// from `GB.g_webview.htmlstr`.
					GB.g_webview.loadUrl("javascript:var lghh='<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>';mobile.getHtml(lghh);");
				}
				else if(GB.g_webview.webview.getUrl().equals(loginurl)){
					activity_not_login_parent.setVisibility(View.VISIBLE);
					activity_user_logined_parent.setVisibility(View.GONE);
					activity_user_logined_parent.setOnClickListener(null);
					// The button is re-enabled only if, a second later, the last page-start URL
					// still equals `loginurl` after trimming. If another navigation began in that
					// second, the button stays disabled.
					handler.postDelayed(new Runnable(){

						@Override
						public void run() {
							if(loginurl.trim().equals(pagestart.trim())){
								resetLoginRegisterBtn();
							}
						}
						
					}, 1000);
				}
				else{
					// Any other page sends the web view to the user URL. That load then ends up in
					// one of the two branches above.
					GB.g_webview.loadUrl(userurl);
				}
			}
			else if(act.equals(UserWebView.UWV_GET_HTML)){
				String burl = GB.site;
				// `abs:src` resolves the image source against `GB.site`, so a relative
				// `/img/a.png` becomes a full URL under the site. If nothing matches, the result
				// is an empty string.
				String face_img = Jsoup.parse(GB.g_webview.htmlstr, burl).select(face_img_selector).attr("abs:src");
				face_img_url = face_img;
				// The HTML is parsed a second time, and the text of every matching element is
				// joined into the username.
				String un_string = Jsoup.parse(GB.g_webview.htmlstr, burl).select(un_string_selector).text();
				username = un_string;
				activity_user_un_text.setText(un_string);
				//显示用户头像
				BitmapUtils bitmapUtils = new BitmapUtils(UserActivity.this);
				// The same placeholder is shown while loading and when loading fails.
				bitmapUtils.configDefaultLoadFailedImage(GB.cx.getResources().getDrawable(R.drawable.info_icon_p));
				bitmapUtils.configDefaultLoadingImage(GB.cx.getResources().getDrawable(R.drawable.info_icon_p));
				//设置最大线程数  
				bitmapUtils.configThreadPoolSize(3);  
				bitmapUtils.configMemoryCacheEnabled(true); 
				// The connect timeout is 60 000 ms and the read timeout is 180 000 ms (3 minutes).
				bitmapUtils.configDefaultConnectTimeout(1000*60);
				bitmapUtils.configDefaultReadTimeout(1000*60*3);
				// A new `BitmapUtils` with this configuration is built on every `UWV_GET_HTML`
				// broadcast.
				bitmapUtils.display(activity_user_touxiang,face_img);
			}
		}
	}
	
	/**
	 * This is the only place where the login button gets its click listener back.
	 */
	public void resetLoginRegisterBtn(){
		activity_user_login_register_btn.setText(getString(R.string.login_register));
		activity_user_login_register_btn.setBackgroundResource(R.drawable.activity_login_login_btn_can_selector);
		activity_user_login_register_btn.setOnClickListener(this);
	}

}
