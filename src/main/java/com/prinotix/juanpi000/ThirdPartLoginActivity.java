/*
 * Shows a third-party login page inside the shared web view GB.g_webview, driven by the intent
 * extras type (title), type_url, redirect1 and redirect2. initUi moves the web view into this
 * screen, switches its user agent to the stored "useragent" preference and loads type_url. While
 * the screen is resumed, ThirdPartReceiver checks each UserWebView.UWV_R1 broadcast. A loaded URL
 * that matches either redirect ends the flow through ActivityFinish, which the back button also
 * uses.
 */
package com.prinotix.juanpi000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.UserWebView;
import com.prinotix.utils.PreferenceUtil;

public class ThirdPartLoginActivity extends BaseActivity {

	private ImageButton btn_headleft;
	private ImageButton btn_headright;
	private TextView text_headcenter;
	private ImageView imageview_headcenter;
	private TextView btn_headright_register;
	private LinearLayout activity_thirdpath_webview_parent;

	/**
	 * Loaded URLs that close the screen when reported; filled from the intent in initUi.
	 */
	private  String redirect1 = "";//重定向url1
	private String redirect2 = "";

	private ThirdPartReceiver thirdpartReceiver;

	public Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thirdpart);
		initHeader();
		initUi();
	}

	@Override
	protected void onResume() { 
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserWebView.UWV_R1);
		thirdpartReceiver = new ThirdPartReceiver();
		// Registered in onResume and unregistered in onPause, so each registration is paired. A
		// new receiver is created on every resume.
		registerReceiver(thirdpartReceiver, filter);
	}

	@Override
	protected void onPause() { 
		super.onPause();
		unregisterReceiver(thirdpartReceiver);
	}

	public void initHeader(){
		btn_headleft = (ImageButton)findViewById(R.id.btn_headleft);
		btn_headright = (ImageButton)findViewById(R.id.btn_headright);
		text_headcenter = (TextView)findViewById(R.id.text_headcenter);
		imageview_headcenter = (ImageView)findViewById(R.id.imageview_headcenter); 
		btn_headright_register = (TextView)findViewById(R.id.btn_headright_register);
		imageview_headcenter = (ImageView)findViewById(R.id.imageview_headcenter);

		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		btn_headright.setBackgroundResource(R.drawable.header_right_set_selector);
		btn_headright.setVisibility(View.GONE);
		btn_headright_register.setVisibility(View.GONE);
		imageview_headcenter.setVisibility(View.GONE);
		text_headcenter.setVisibility(View.VISIBLE);
		text_headcenter.setTextSize(20);
		btn_headleft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				ActivityFinish();
			}
		});
		text_headcenter.setText(getIntent().getStringExtra("type"));
	}

	public void initUi(){
		activity_thirdpath_webview_parent =  (LinearLayout)findViewById(R.id.activity_thirdpath_webview_parent);
		try {
			activity_thirdpath_webview_parent.removeAllViews();
		} catch (Exception e) {
		}
		// The shared web view is attached here. ActivityFinish detaches it again, since Android
		// refuses to add a view that still has a parent.
		activity_thirdpath_webview_parent.addView(GB.g_webview.webview);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		GB.g_webview.webview.setLayoutParams(param);
		GB.g_webview.webview.setBackgroundColor(Color.parseColor("#f0f0f0"));
		String type_url = this.getIntent().getStringExtra("type_url"); 
		redirect1 = this.getIntent().getStringExtra("redirect1");
		redirect2 = this.getIntent().getStringExtra("redirect2");
		
		GB.g_webview.webview.getSettings().setUserAgentString(PreferenceUtil.getString("useragent"));
		GB.g_webview.loadUrl(type_url); 
	}

	public void ActivityFinish(){
		//复原
		activity_thirdpath_webview_parent.removeAllViews();
		GB.g_webview.webview.getSettings().setUserAgentString(GB.user_agent);
		activity_thirdpath_webview_parent.setVisibility(View.INVISIBLE);
		// finish runs after 500 ms, and the shared view then loads GB.site again.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ThirdPartLoginActivity.this.finish();
				GB.g_webview.loadUrl(GB.site); 
			}
		},500);
	}

	public class ThirdPartReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) { 
			String act = intent.getAction();
			if(act.equals(UserWebView.UWV_R1)){
				String currenturl = intent.getStringExtra("load_url");
				// A URL matching either redirect target closes the screen with the same cleanup as
				// the back button.
				if(redirect1.equals(currenturl)|| redirect2.equals(currenturl)){
					ActivityFinish();
				}
			}
		}

	}

}
