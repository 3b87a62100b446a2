/*
 * Signs the user in to a website by driving the shared GB.g_webview instead of posting credentials
 * itself. onCreate clears cookies, registers UserReceiver and fetches a JSON config (getUserJson)
 * holding the login, user and logged-in page URLs plus CSS selectors for the site's form; onResume
 * fetches third-party login URLs (getLoginJson). doLogin injects JavaScript that copies the native
 * fields into that form and clicks submit. UserReceiver then handles web view broadcasts, choosing
 * by the current page URL whether to read the page HTML, run a login check script, or finish. The
 * isClickToLogin and isloginsuccess flags carry state between these asynchronous steps.
 */
package com.prinotix.juanpi000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.ProgressWheel;
import com.prinotix.ui.UserWebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * 普通登录界面
 * @Description:登录：loading图标，用户名密码tips,注册，第三方登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btn_headleft;
	private ImageButton btn_headright;
	private TextView text_headcenter;
	private ImageView imageview_headcenter;
	private TextView btn_headright_register;

	private EditText activity_login_username;
   	private EditText activity_login_password;
   	private TextView activity_login_username_notic;
   	private TextView activity_login_password_notic;
   	private ImageButton activity_login_un_clear_btn;
   	private ImageButton activity_login_pw_clear_btn;
   	private Button activity_login_login_btn;
   	private TextView activity_login_forget_password_btn;
   	
   	private LinearLayout activity_login_qq_btn_parent;
   	private ImageButton activity_login_qq_btn;
   	private LinearLayout activity_login_taobao_btn_parent;
   	private ImageButton activity_login_taobao_btn;
   	private LinearLayout activity_login_weibo_btn_parent;
   	private ImageButton activity_login_weibo_btn;
   	
   	private LinearLayout third_part_login;
   	
   	private LinearLayout activity_login_middle_loading_parent;
	private ProgressWheel activity_login_middle_loading;
	
	private String loginurl = "";//登录页url
	private String userurl = "";//会员页url
	private String logined_url = "";//已经登录url
	private String fail_msg = "";//登录失败提示语容器
	private String un_s = "";//用户名输入框选择器
	private String pw_s = "";//密码输入框选择器
	private String remember_s = "";//自动登录选择器
	private String submit_s = "";//登录按钮选择器
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives page events only while
	 * this activity exists.
	 */
	private UserReceiver userReceiver;
	private boolean canClick = false;
   	
   	/**
   	 * Stay "" until getLoginJson succeeds; oAuthLogin treats "" as not yet fetched and refuses to
   	 * open that provider.
   	 */
   	private String qq = "";
   	private String taobao = "";
   	private String sina = "";
   	/**
   	 * Passed unchanged to ThirdPartLoginActivity as the "redirect1" and "redirect2" extras.
   	 */
   	private String redirect1 = "";
   	private String redirect2 = "";
   	
   	/**
   	 * Set by doLogin and cleared once a failure message is shown or once the GB.site check script
   	 * has been injected, so each click starts at most one check chain.
   	 */
   	private boolean isClickToLogin = false;//是否点击了登录按钮
   	/**
   	 * Stops the user-page branch in UserReceiver from reloading GB.site and calling finish a
   	 * second time.
   	 */
   	private boolean isloginsuccess = false;//是否已经登录成功
   	private boolean isbegin = false;//是否已获取到登录配置
   	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Cookies are cleared before the user page is loaded in getUserJson, so any earlier
		// session is dropped and the login starts fresh.
		GB.g_webview.clearCookies();//清除所有cookie
		// The receiver is registered before getUserJson can start loading userurl, so page events
		// from that load reach UserReceiver.
		registerUserReceiver();
		getUserJson();
		initUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen fetches the third-party URLs again.
		getLoginJson();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(userReceiver);
	}
	
	@Override
    public void onClick(View v) {
    	// The login button reaches this switch only while setConfigBtn has attached the listener,
    	// that is, while both fields hold text.
    	switch(v.getId()){
    	case R.id.activity_login_un_clear_btn:activity_login_username.setText("");break;
    	case R.id.activity_login_pw_clear_btn:activity_login_password.setText("");break;
    	case R.id.activity_login_login_btn:doLogin();break;
    	case R.id.activity_login_forget_password_btn:forgetPassword();break;
    	case R.id.activity_login_qq_btn:oAuthLogin("qq");break;
    	case R.id.activity_login_taobao_btn:oAuthLogin("taobao");break;
    	case R.id.activity_login_weibo_btn:oAuthLogin("weibo");break;
    	case R.id.btn_headleft:finish();break;
    	case R.id.btn_headright_register:GB.openActivityAndRemainCurrent(LoginActivity.this, RegisterActivity.class, new Intent());break;
    	}
   }
	
	/**
     * 初始化各种变量
     */
	public void initUi(){
		btn_headleft = (ImageButton) findViewById(R.id.btn_headleft);
		btn_headright = (ImageButton) findViewById(R.id.btn_headright);
		text_headcenter = (TextView) findViewById(R.id.text_headcenter);
		imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
		btn_headright_register = (TextView) findViewById(R.id.btn_headright_register);
     	
		activity_login_username = (EditText) findViewById(R.id.activity_login_username);// 用户名
		activity_login_password = (EditText) findViewById(R.id.activity_login_password);// 密码
		activity_login_username_notic = (TextView) findViewById(R.id.activity_login_username_notic);//用户名提示
		activity_login_password_notic = (TextView) findViewById(R.id.activity_login_password_notic);//密码提示
		activity_login_un_clear_btn = (ImageButton) findViewById(R.id.activity_login_un_clear_btn);//清空用户名按钮
		activity_login_pw_clear_btn = (ImageButton) findViewById(R.id.activity_login_pw_clear_btn);//清空密码按钮
		activity_login_login_btn = (Button) findViewById(R.id.activity_login_login_btn);//登录按钮
		activity_login_forget_password_btn = (TextView) findViewById(R.id.activity_login_forget_password_btn);//忘记密码按钮
		activity_login_qq_btn = (ImageButton) findViewById(R.id.activity_login_qq_btn);
		activity_login_taobao_btn = (ImageButton) findViewById(R.id.activity_login_taobao_btn);
		activity_login_weibo_btn = (ImageButton) findViewById(R.id.activity_login_weibo_btn);
		third_part_login = (LinearLayout) findViewById(R.id.third_part_login);
		activity_login_qq_btn_parent = (LinearLayout) findViewById(R.id.activity_login_qq_btn_parent);
		activity_login_taobao_btn_parent = (LinearLayout) findViewById(R.id.activity_login_taobao_btn_parent);
		activity_login_weibo_btn_parent = (LinearLayout) findViewById(R.id.activity_login_weibo_btn_parent);
       	
		activity_login_middle_loading_parent = (LinearLayout) findViewById(R.id.activity_login_middle_loading_parent);
		activity_login_middle_loading = (ProgressWheel) findViewById(R.id.activity_login_middle_loading);
        
		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		btn_headright.setVisibility(View.GONE);
		imageview_headcenter.setVisibility(View.GONE);
		text_headcenter.setVisibility(View.VISIBLE);
		btn_headright_register.setVisibility(View.VISIBLE);
		
        activity_login_qq_btn.setOnClickListener(this);
        activity_login_taobao_btn.setOnClickListener(this);
        activity_login_weibo_btn.setOnClickListener(this);
        activity_login_forget_password_btn.setOnClickListener(this);
        
        activity_login_un_clear_btn.setOnClickListener(this);
        activity_login_pw_clear_btn.setOnClickListener(this);
        // The login button gets no listener here; setConfigBtn attaches or removes it as the
        // fields change.
        btn_headleft.setOnClickListener(this);
        btn_headright_register.setOnClickListener(this);

        text_headcenter.setText(getString(R.string.login));
        text_headcenter.setTextSize(20);
        
        activity_login_username.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			// An empty field shows its tip and hides its clear button; typing reverses that. Both
			// watchers end in setConfigBtn so the login button follows the text.
			public void afterTextChanged(Editable arg0) {
				if(arg0.length() > 0){
					activity_login_username_notic.setVisibility(View.GONE);
					activity_login_un_clear_btn.setVisibility(View.VISIBLE);
				}else{
					activity_login_username_notic.setVisibility(View.VISIBLE);
					activity_login_un_clear_btn.setVisibility(View.GONE);
				}
				setConfigBtn();
			}
        });
        activity_login_password.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			public void afterTextChanged(Editable arg0) {
				if(arg0.length() > 0){
					activity_login_password_notic.setVisibility(View.GONE);
					activity_login_pw_clear_btn.setVisibility(View.VISIBLE);
				}else{
					activity_login_password_notic.setVisibility(View.VISIBLE);
					activity_login_pw_clear_btn.setVisibility(View.GONE);
				}
				setConfigBtn();
			}
        });
        
        // Each provider row is hidden when its GB flag is off, and the whole third-party block is
        // hidden when all three are off.
        if(!GB.is_qq_login)
        	activity_login_qq_btn_parent.setVisibility(View.GONE);
        if(!GB.is_taobao_login)
        	activity_login_taobao_btn_parent.setVisibility(View.GONE);
        if(!GB.is_weibo_login)
        	activity_login_weibo_btn_parent.setVisibility(View.GONE);
        if(!GB.is_qq_login && !GB.is_taobao_login && !GB.is_weibo_login)
        	third_part_login.setVisibility(View.GONE);
	}
	
	/**
	 * 用户名密码都输入后，登录按钮才可点击
	 */
	public void setConfigBtn() {
		// Example: username "a" and password "" give len2 = 0, so the button gets the forbidden
		// shape and a null listener and taps do nothing.
		int len1 = activity_login_username.getText().toString().length();
		int len2 = activity_login_password.getText().toString().length();
		if(len1>0 && len2>0){
			activity_login_login_btn.setBackgroundResource(R.drawable.activity_login_login_btn_can_selector);
			activity_login_login_btn.setOnClickListener(this);
		}else{
			activity_login_login_btn.setBackgroundResource(R.drawable.activity_login_login_btn_forbidden_shape);
			activity_login_login_btn.setOnClickListener(null);
		}
	}
	
	/**
	 * 显示loading
	 */
	public void showWaiting(){
		// The visibility check keeps repeated calls from restarting the spin; hideWaiting mirrors
		// it, so show and hide can be called freely from the receiver.
		if(activity_login_middle_loading.getVisibility() == View.GONE){
			activity_login_middle_loading.setVisibility(View.VISIBLE);
			activity_login_middle_loading.spin();
		}
	}
	
	/**
	 * 隐藏loading
	 */
	public void hideWaiting(){
		if(activity_login_middle_loading.getVisibility() == View.VISIBLE){
			activity_login_middle_loading.stopSpinning();
			activity_login_middle_loading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 转义后放入js单引号字符串
	 */
	private static String escapeJs(String s){
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again.
		// Example: it's becomes it\'s; escaping the quote first and then backslashes would turn it
		// into it\\'s, which closes the literal early.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * 登录
	 */
	public void doLogin(){
		// The selectors describe the form on loginurl, so the script is only injected while the
		// web view shows that page; until getUserJson succeeds loginurl is "" and the user gets
		// the retry toast.
		if(!GB.g_webview.webview.getUrl().equals(loginurl)){
			GB.toast("请稍后再试...");
			return ;
		}
		isClickToLogin = true;
		
		String un = activity_login_username.getText().toString();
		String pw = activity_login_password.getText().toString();
		// A guard in case the fields are emptied; setConfigBtn normally keeps the button inactive
		// then.
		if(un.equals("") || pw.equals("")){
			hideWaiting();
			return;
		}
		
		showWaiting();
		
		// Example: un_s "#u" and username bob produce document.querySelector('#u').value='bob';.
		// The remember box is ticked and set to '1' before submit is clicked, all in one
		// javascript: URL run in the current page.
		String js = "document.querySelector('"+un_s+"').value='"+escapeJs(un)+"';";
		js += "document.querySelector('"+pw_s+"').value='"+escapeJs(pw)+"';";
		js += "document.querySelector('"+remember_s+"').checked=true;";
		js += "document.querySelector('"+remember_s+"').value='1';";
		js += "document.querySelector('"+submit_s+"').click();";
		
		GB.g_webview.loadUrl("javascript:"+js);
	}
	
	/**
	 * 忘记密码
	 */
	public void forgetPassword(){
		GB.openActivityAndRemainCurrent(LoginActivity.this, ForgetPasswordActivity.class, new Intent());
	}
	
	/**
	 * 第三方登录
	 */
	public void oAuthLogin(String type){
		Intent intent = new Intent();
		
		// Each provider sets a display label and its URL; an empty URL shows a toast and returns
		// before the web view is blanked or any activity opens.
		if(type.equals("qq")){
			intent.putExtra("type", "QQ登录");
			if(qq.equals("")){
				GB.toast("没有获取到QQ登录地址!稍后再试");
				return;
			}
			intent.putExtra("type_url", qq);
		}else if(type.equals("taobao")){
			intent.putExtra("type", "淘宝登录");
			if(taobao.equals("")){
				GB.toast("没有获取到淘宝登录地址!稍后再试");
				return;
			}
			intent.putExtra("type_url", taobao);
		}else if(type.equals("weibo")){
			intent.putExtra("type", "新浪微博登录");
			if(sina.equals("")){
				GB.toast("没有获取到新浪微博登录地址!稍后再试");
				return;
			}
			intent.putExtra("type_url", sina);
		}
		// Only reached when the chosen provider has a URL, so the current page is discarded only
		// when ThirdPartLoginActivity is actually opened.
		GB.g_webview.loadUrl("about:blank");//清空网页
		
		intent.putExtra("redirect1", redirect1);
		intent.putExtra("redirect2", redirect2);
		
		GB.openActivityAndDeleteCurrent(LoginActivity.this, ThirdPartLoginActivity.class, intent);
	}
	
	/**
	 * 获取登录地址等
	 */
	public void getUserJson(){
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, GB.login_url, new RequestCallBack<String>(){
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response is parsed as HTML and only the body text is kept, so JSON that
				// arrives wrapped in markup still parses.
				String json = Jsoup.parse(responseInfo.result, GB.site).select("body").get(0).text();
				if(json==null || json.equals("")){
					GB.toast("获取登录页地址出错");
					return ;
				}
				try {
					JSONObject jobj = new JSONObject(json);
					loginurl = jobj.getString("login_url");
					userurl = jobj.getString("user_url");
					logined_url = jobj.getString("logined_url");
					// Single quotes become double quotes because these selectors are pasted inside
					// single-quoted JavaScript strings in doLogin and in the receiver's scripts; a
					// quote left in would end the literal.
					fail_msg = jobj.getString("fail_msg").replaceAll("'", "\"");
					un_s = jobj.getString("un_selector").replaceAll("'", "\"");
					pw_s = jobj.getString("pw_selector").replaceAll("'", "\"");
					remember_s = jobj.getString("remember_selector").replaceAll("'", "\"");
					submit_s = jobj.getString("submit_selector").replaceAll("'", "\"");
					
					// getString throws on a missing key, so fields read before that key keep their
					// new values while loading userurl is skipped.
					isbegin = true;
					// Loading the user page starts the UWV_R2 events that UserReceiver sorts by
					// URL.
					GB.g_webview.loadUrl(userurl);
				} catch (JSONException e) {
					GB.toast("解析json出错");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				GB.toast("获取登录页地址出错,原因: "+msg);
			}
		});
	}
	
	/**
	 * 监听html消息
	 */
	public void registerUserReceiver(){
		IntentFilter filter = new IntentFilter();
        filter.addAction(UserWebView.UWV_R1);
        filter.addAction(UserWebView.UWV_R2);
        filter.addAction(UserWebView.UWV_GET_HTML);
        // The two custom actions are sent from inside the page by the check script injected on
        // logined_url.
        filter.addAction("login_success");
        filter.addAction("login_fail");
        userReceiver = new UserReceiver();
        registerReceiver(userReceiver, filter);
	}
	
	/**
	 * 通过json获取第三方登录地址
	 */
	public void getLoginJson(){
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, GB.thirdpart_url, new RequestCallBack<String>(){
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = Jsoup.parse(responseInfo.result, GB.site).select("body").get(0).text();
				if(json==null || json.equals("")){
					GB.toast("获取第三方登录地址出错");
					return ;
				}
				try {
					JSONObject jobj = new JSONObject(json);
					qq = jobj.getString("qq");
					taobao = jobj.getString("taobao");
					sina = jobj.getString("sina");
					redirect1 = jobj.getString("redirect1");
					redirect2 = jobj.getString("redirect2");
				} catch (JSONException e) {
					// Clearing the three provider URLs makes oAuthLogin refuse every provider
					// instead of using a partial set; the redirects may still hold values read
					// earlier.
					qq = taobao = sina = "";
					GB.toast("获取第三方登录地址出错");
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				GB.toast("获取第三方登录地址出错,原因: "+msg);
			}
		});
	}
	
	/**
	 * Expected chain when submit returns to loginurl: UWV_R2 hides the spinner and dumps the page
	 * HTML; UWV_GET_HTML finds no error text and loads GB.site; UWV_R2 on GB.site runs a check
	 * that navigates to logined_url or loginurl depending on $.ftxia.dialog.islogin(); on
	 * logined_url a second check broadcasts login_success or login_fail.
	 */
	public class UserReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if(act.equals(UserWebView.UWV_R2)){
				String wvurl = GB.g_webview.webview.getUrl();
				// On the login page the whole document is passed to mobile.getHtml; the
				// UWV_GET_HTML branch then parses GB.g_webview.htmlstr.
				if(!wvurl.equals(logined_url) && wvurl.equals(loginurl)){
					hideWaiting();
					GB.g_webview.loadUrl("javascript:var lghh='<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>';mobile.getHtml(lghh);");
				}else if(!wvurl.equals(logined_url) && !wvurl.equals(userurl)){
					// Only the first arrival on GB.site after a login click runs the check; the
					// flag is cleared at once, so later loads of GB.site do nothing here.
					if(wvurl.equals(GB.site) && isClickToLogin){
						showWaiting();
						isClickToLogin = false;
						GB.g_webview.loadUrl("javascript:function checkLogin(){if(!$.ftxia.dialog.islogin()){window.location.href='"+logined_url+"';}else{window.location.href='"+ loginurl+"';}} checkLogin();");
					}
				}else if(wvurl.equals(userurl) && !isloginsuccess){
					GB.g_webview.loadUrl(GB.site);
					isloginsuccess = true;
					GB.toast("登录成功，准备跳转");
					try{
						finish();//销毁次activity
					}catch(Exception e){}
				}else if(wvurl.equals(logined_url)){
					GB.g_webview.loadUrl("javascript:function checkLogin(){if($.ftxia.dialog.islogin()){mobile.toast('登录成功，准备跳转');mobile.sendBC('login_success');}else{mobile.toast('登录不成功');mobile.sendBC('login_fail');}} checkLogin();");
				}
			}else if(act.equals(UserWebView.UWV_GET_HTML)){
				String burl = GB.site;
				try{
					// fail_msg is a selector for the site's error element; any text found means
					// the site rejected the login.
					String fail = Jsoup.parse(GB.g_webview.htmlstr, burl).select(fail_msg).text();
					if(fail != null && !fail.equals("")){
						isClickToLogin = false;
						GB.toast(fail);
					}else{
						// No error text while still on loginurl after a click means the form went
						// back to the same page, so the login is checked from GB.site.
						if(GB.g_webview.webview.getUrl().equals(loginurl)){
							if(isClickToLogin){
								showWaiting();
								GB.g_webview.loadUrl(GB.site);
							}
						}
					}
				}catch(Exception e){
					GB.toast("登录出现错误，请稍后再试...");
					if(GB.g_webview.webview.getUrl().equals(loginurl)){
						GB.g_webview.loadUrl(GB.site);
					}
					return;
				}
			}else if(act.equals("login_success")){
				hideWaiting();
				finish();
			}else if(act.equals("login_fail")){
				// The login page is reloaded for a new attempt; clearing both fields fires the
				// watchers, which deactivate the login button again.
				GB.g_webview.loadUrl(loginurl);
				hideWaiting();
				activity_login_username.setText("");
				activity_login_password.setText("");
				GB.toast("请重新登录");
			}
		}
	}
}
