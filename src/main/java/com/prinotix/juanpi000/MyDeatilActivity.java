/*
 * Shows the signed-in user's avatar and name and lets them log out through the shared
 * GB.g_webview. The avatar URL and name come from the launching intent; the logout address is
 * fetched from GB.logout_url, whose body text is stored in logout_url. A logout click clears
 * GB.uid, shows the spinner and loads that address in the webview. DetailReceiver is registered in
 * onCreate and unregistered in onDestroy, and it closes the activity when a UWV_R2 broadcast
 * arrives.
 */
package com.prinotix.juanpi000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.prinotix.ui.ProgressWheel;
import com.prinotix.ui.UserWebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MyDeatilActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton btn_headleft,btn_headright;
	private TextView text_headcenter;
    private ImageView imageview_headcenter;
    private TextView btn_headright_register;
    
    private CircleImageView activity_mydetail_touxiang;
    private TextView activity_mydetail_username;
    private Button   activity_mydetail_logout_btn;
    
    private ProgressWheel activity_mydetail_middle_loading;
	private   DetailReceiver detailReceiver;
	
	/**
	 * Null when the launching intent carries no "head_img" extra.
	 */
	private String head_img_url = "";
	private String username = "";
	/**
	 * Empty until the getJson callback stores the fetched address; the logout click checks it
	 * first.
	 */
	private String logout_url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The request's callbacks only set logout_url or show a toast, so starting it before the
		// layout is inflated touches no view.
		getJson();
		setContentView(R.layout.activity_mydetail);
		registerUserReceiver();
		initHeader();
		initUi();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(detailReceiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_headleft:
			finish();
			break;
		case R.id.activity_mydetail_logout_btn:
			// With no address yet, the click just refetches it, so a later tap can go ahead once
			// the response is in.
			if(logout_url!=null&&!logout_url.equals("")){
				showWaiting();
	    		// GB.uid is cleared before the page loads, so the app treats the user as signed
	    		// out even if the logout page never finishes loading.
	    		GB.uid="";
	    		GB.g_webview.loadUrl(logout_url);
			}else{
				GB.toast("请稍后再试！！！");
				getJson();
			}
			break;
		default:
			break;
		}
	}
	
	public void initHeader() {
		btn_headleft = (ImageButton) findViewById(R.id.btn_headleft);
        btn_headright = (ImageButton) findViewById(R.id.btn_headright);
        text_headcenter = (TextView) findViewById(R.id.text_headcenter);
        imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
        btn_headright_register = (TextView) findViewById(R.id.btn_headright_register);
        imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
        btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
        btn_headright.setVisibility(View.GONE);
        btn_headright_register.setVisibility(View.GONE);
        imageview_headcenter.setVisibility(View.GONE);
        text_headcenter.setVisibility(View.VISIBLE);
        text_headcenter.setText(getString(R.string.mydetail));
        text_headcenter.setTextSize(20);
        btn_headleft.setOnClickListener(this);
	}
	
	public void initUi() {
		activity_mydetail_touxiang = (CircleImageView) findViewById(R.id.activity_mydetail_touxiang);
		activity_mydetail_username = (TextView) findViewById(R.id.activity_mydetail_username);
		activity_mydetail_logout_btn = (Button) findViewById(R.id.activity_mydetail_logout_btn);
		activity_mydetail_middle_loading = (ProgressWheel) findViewById(R.id.activity_mydetail_middle_loading);
		
		head_img_url = this.getIntent().getStringExtra("head_img");
		username = this.getIntent().getStringExtra("username");
		
		BitmapUtils bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadFailedImage(GB.cx.getResources().getDrawable(R.drawable.info_icon_p));
		bitmapUtils.configDefaultLoadingImage(GB.cx.getResources().getDrawable(R.drawable.info_icon_p));
		// Images are loaded on three threads and cached in memory; the timeouts are in
		// milliseconds, 60 seconds to connect and 180 seconds to read, and the placeholder
		// drawable is shown while loading and on failure.
		bitmapUtils.configThreadPoolSize(3);
		bitmapUtils.configMemoryCacheEnabled(true);
		bitmapUtils.configDefaultConnectTimeout(60000);
		bitmapUtils.configDefaultReadTimeout(180000);
		bitmapUtils.display(activity_mydetail_touxiang, head_img_url);
		activity_mydetail_username.setText(username);
		activity_mydetail_logout_btn.setOnClickListener(this);
	}
	
	public void getJson(){
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, GB.logout_url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Document doc = Jsoup.parse(responseInfo.result,GB.site);
		        Elements scontent = doc.select("body");
		        // The whole body text, trimmed and whitespace-collapsed by Jsoup, becomes the
		        // logout address; an empty body leaves it empty, and the click then fetches it
		        // again.
		        logout_url = scontent.get(0).text();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				GB.toast("详情页面获取数据出错,原因: "+msg);
			}
		});
	}
	public void showWaiting() {
		// Acts only when the wheel is GONE, so repeated clicks do not restart the spin.
		if(activity_mydetail_middle_loading.getVisibility()==View.GONE){
			activity_mydetail_middle_loading.setVisibility(View.VISIBLE);
			activity_mydetail_middle_loading.spin();
		}
	}
	public void hideWaiting() {
		// Acts only when the wheel is VISIBLE, so hiding it twice does nothing.
		if(activity_mydetail_middle_loading.getVisibility()==View.VISIBLE){
			activity_mydetail_middle_loading.stopSpinning();
			activity_mydetail_middle_loading.setVisibility(View.GONE);
		}
	}
	
	
	public void registerUserReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserWebView.UWV_R1);
		filter.addAction(UserWebView.UWV_R2);
		filter.addAction(UserWebView.UWV_GET_HTML);
		detailReceiver = new DetailReceiver();
		registerReceiver(detailReceiver, filter);
	}
	
	public class DetailReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			// Only UWV_R2 is handled, and any such broadcast closes the activity, whatever page
			// the webview loaded; UWV_R1 and UWV_GET_HTML are received and ignored.
			if(act.equals(UserWebView.UWV_R2)){
				hideWaiting();
				finish();
		    }
		}
	}
}
