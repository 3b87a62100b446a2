/*
 * Splash screen that starts global initialization and shows a welcome image. It shows a remote
 * image stored in preferences only when config allows clicking it; otherwise it shows the bundled
 * asset. After the configured delay it polls until `GB.isinited` is true. It then opens the guide
 * on a first start (if guides are enabled) or the main screen otherwise, unless the image was
 * tapped, which opens a browser instead. It also initializes sharing when enabled and reports
 * start and stop to the push and analytics libraries in `onResume`/`onPause`.
 */
package com.prinotix.juanpi000;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.lidroid.xutils.BitmapUtils;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.utils.PreferenceUtil;
import com.tencent.android.tpush.XGPushManager;

public class WelcomeActivity extends Activity {
	
	private ImageView imageview;
	public static Handler handler = new Handler();
	/**
	 * Set when the welcome image is tapped, so the timed navigation does not open a second screen.
	 */
	private boolean isclickurl = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		GB.isSetup = true;
		// `isinited` is cleared before `gobalInit` so that `startNextActivity` waits for
		// initialization that happens after this point.
		GB.isinited = false;
		GB.gobalInit();
		imageview = (ImageView) findViewById(R.id.activity_welcome_imageview);
		String wimg = PreferenceUtil.getString("activity_welcome_img");
		BitmapUtils bitmapUtils = new BitmapUtils(WelcomeActivity.this);
		// The click listener is attached only in this branch, so the bundled asset is never
		// clickable.
		if(GB.conf_is_welcome_clickable && wimg != null && !wimg.equals("")){
			try{
				bitmapUtils.display(imageview, wimg);
				imageview.setOnClickListener(new IVClick());
			}
			catch(Exception ex){
				// If showing the remote image throws, the bundled asset is shown and no click
				// listener is attached.
				bitmapUtils.display(imageview, "assets/welcome.png");
			}
		}
		else{
			bitmapUtils.display(imageview, "assets/welcome.png");
		}
		
		startNextActivity(GB.conf_welcome_delay_time);
		
		
		//初始化分享
		initMyShare();
	}
	
	//开启 分享
	private void  initMyShare(){
		if(GB.conf_is_share){
			ShareSDK.initSDK(this,GB.conf_share_appkey,true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//腾讯推送统计
		XGPushManager.onActivityStarted(this);
		//腾讯MTA统计
		GB.tencentMtaBegin(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		//腾讯推送统计
		XGPushManager.onActivityStoped(this);
		//腾讯MTA统计
		GB.tencentMtaEnd(this);
	}
	

	/**
	 * 跳转下一个acitivity
	 */
	public void startNextActivity(int tt){
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				if(GB.isinited){
					// The flag is consumed so that navigation happens once per initialization.
					GB.isinited = false;
					if(!isclickurl){
						// `is_first_start` defaults to true, so a fresh install goes to the guide
						// when config enables it.
						if(PreferenceUtil.getBoolean("is_first_start", true) && GB.conf_is_show_guide){
							//第一次进入 跳到引导页
							GB.openActivityAndDeleteCurrent(WelcomeActivity.this, GuideActivity.class, "null", null);
						}
						else{
							//第n次进入直接跳至首页
							GB.openActivityAndDeleteCurrent(WelcomeActivity.this, MainActivity.class, "null", null);
						}
					}
				}else{
					// While not ready it waits 100 ms, then calls `startNextActivity(100)`, which
					// waits another 100 ms. Each poll is therefore about 200 ms apart.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							startNextActivity(100);
						}
					},100);
				}
			}
			
		}, tt);
	}
	
	public class IVClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.activity_welcome_imageview:
					isclickurl = true;
					GB.openActivityAndDeleteCurrent(WelcomeActivity.this, BrowserActivity.class, "url", GB.welcome_direct_url);
					break;
			}
		}
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
