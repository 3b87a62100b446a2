/*
 * Runs a daily check-in screen that shows total points and a check-in button enabled only when the
 * last check-in is not today. Each resume registers a broadcast receiver, fetches the JSON holding
 * qiandao_url if it is still empty, and loads the score for GB.uid. If GB.uid is empty, it asks
 * the shared GB.g_webview page for the uid instead. The check-in itself runs JavaScript in that
 * web view. The receiver reacts to the uid and check-in-success broadcasts by reloading the score,
 * so GB.uid and GB.g_webview are state shared with other screens.
 */
package com.prinotix.juanpi000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.UserWebView;
import com.prinotix.utils.DateUtil;

import java.util.Date;

import org.json.JSONObject;
import org.jsoup.Jsoup;

public class QianDaoActivity extends BaseActivity implements OnClickListener{

	private LinearLayout activity_qiandao_help;						// 获取积分方法
	private TextView activity_qiandao_jifen;						// 总积分
	private Button activity_qiandao_btn;								// 签到按钮
	
	private ImageButton btn_headleft,btn_headright;
	private TextView text_headcenter,btn_headright_register;
	private ImageView imageview_headcenter;
	
	private QiandaoReceiver qiandaoReceiver;
	/**
	 * Filled only by getJson; doQianDao does nothing while it is empty.
	 */
	private String qiandao_url = "";//保存json中的地址
	/**
	 * Stays false until a score response shows no check-in today, so the button is inert before
	 * that first response.
	 */
	private boolean canclick = false;//按钮是否可点
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qiandao);
		initHeader();
		initUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts are only handled while this
		// screen is in the foreground; a fresh receiver each resume matches each unregister.
		IntentFilter filter=new IntentFilter();
		filter.addAction(BrowserActivity.LIKE_UID);
		filter.addAction(UserWebView.UWV_R2);
		filter.addAction(BrowserActivity.QIANDAO_SUCC);
		qiandaoReceiver=new QiandaoReceiver();
		this.registerReceiver(qiandaoReceiver, filter);

		// Fetched once per activity instance: after a successful parse the field stays set across
		// resumes, while a failure leaves it empty and the next resume retries.
		if(qiandao_url == null || qiandao_url.equals("")){
			getJson();
		}
		//获取积分信息需要uid
		//如果全局中的uid不为空
		if(GB.uid != null && !GB.uid.equals("")){
			getScoreDetail(GB.uid);
		}else{//否则去获取uid
			// The uid then arrives as a LIKE_UID broadcast, which QiandaoReceiver passes on to
			// getScoreDetail.
			GB.g_webview.loadUrl("javascript:mobile.ready_get_uid();");
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(qiandaoReceiver);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_headleft:this.finish();break;
		case R.id.activity_qiandao_btn:doQianDao();break;
		case R.id.activity_qiandao_help:{//获取积分方法，跳转浏览器页
			Intent intent = new Intent();
			intent.putExtra("url", GB.jifen_help);
			intent.putExtra("title", getString(R.string.notic));
			GB.openActivityAndRemainCurrent(this,BrowserActivity.class,intent);
		};
		break;
		case R.id.btn_headright_register:
			// Unlike the help link, opening the points shop closes this screen.
			GB.openActivityAndDeleteCurrent(this,JifenShopActivity.class,new Intent());
			break;
		}
	}
	/**初始化头部
	 */
	@SuppressWarnings("deprecation")
	public void initHeader(){
		btn_headleft = (ImageButton)findViewById(R.id.btn_headleft);
		btn_headright = (ImageButton)findViewById(R.id.btn_headright);
		text_headcenter = (TextView)findViewById(R.id.text_headcenter);
		imageview_headcenter = (ImageView)findViewById(R.id.imageview_headcenter);
		btn_headright_register = (TextView)findViewById(R.id.btn_headright_register);
		
		imageview_headcenter = (ImageView)findViewById(R.id.imageview_headcenter);
		
		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		btn_headright.setVisibility(View.GONE);
		btn_headright_register.setVisibility(View.VISIBLE);
		btn_headright_register.setText(getString(R.string.menu_integral));
		imageview_headcenter.setVisibility(View.GONE);
		text_headcenter.setVisibility(View.VISIBLE);
		text_headcenter.setText(getString(R.string.qiandao));
		text_headcenter.setTextSize(20);
		btn_headright_register.setOnClickListener(this);
		btn_headleft.setOnClickListener(this);
	}
	public void initUi(){
		activity_qiandao_help = (LinearLayout)findViewById(R.id.activity_qiandao_help);
		activity_qiandao_jifen = (TextView)findViewById(R.id.activity_qiandao_jifen);
		activity_qiandao_btn = (Button)findViewById(R.id.activity_qiandao_btn);
	
		activity_qiandao_help.setOnClickListener(this);
		activity_qiandao_btn.setOnClickListener(this);
	}
	/**获取积分信息
	 * @param uid
	 */
	public void getScoreDetail(String uid){
		if(uid == null || uid.equals("")) return;
		HttpUtils http = new HttpUtils();
		// Cache expiry 0 makes every resume and broadcast fetch fresh points rather than a cached
		// reply.
		http.configCurrentHttpCacheExpiry(0);		// 防止缓存
		http.send(HttpMethod.GET, GB.qiandao1_url+"?uid="+uid, new RequestCallBack<String>()
				{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try{					
					// The body text is split on '|': for "120|1500", val[0] "120" is shown as the
					// points and val[1] is read as epoch milliseconds of the last check-in. A
					// reply without a second part or with a non-numeric time throws, which the
					// catch below turns into a toast with the button state unchanged.
					String val [] =  Jsoup.parse(responseInfo.result).body().text().split("\\|");	
					activity_qiandao_jifen.setText(val[0]);			// 总积分
					Date d = new Date(Long.parseLong(val[1]));
					String qd = DateUtil.getDate(d);
					String nd = DateUtil.getDate(new Date());
					// Both dates go through the same DateUtil format, so a match on those strings
					// counts as already checked in today.
					if(qd != null && nd != null && qd.equals(nd)){	// 上次签到日期为今天则已签到
						Q_finished();
					}else{
						Q_not_finished();
					}
					
				}catch(Exception e){
					GB.toast("Score 服务器出错，出错信息： "+e.getMessage());
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				GB.toast("Score  网络或者服务器出错!!!");
			}
				});
		
	}
	/**获取json
	 */
	public void getJson(){
		HttpUtils http = new HttpUtils();
		http.send(HttpMethod.GET, GB.qiandao_url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try{					
					String jstr =  Jsoup.parse(responseInfo.result).body().text();	// 获取负载 JSON 字符串
					JSONObject jsonObjs = new JSONObject(jstr);
					// getString throws when the key is absent, leaving qiandao_url empty.
					qiandao_url = jsonObjs.getString("qiandao_url");
				}catch(Exception e){
					GB.toast("json 服务器出错!!!");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				GB.toast("json  网络或者服务器出错!!!");
			}
		});
		
	}
	/**执行签到
	 */
	public void doQianDao(){
		// Requires both the JSON address and a prior "not yet checked in" score response.
		if(qiandao_url == null || qiandao_url.equals("") || !canclick) return;
		
		// The page script shows a login prompt when logged out; otherwise its sign request calls
		// mobile.qiandao_succ() when the result comes back.
		String js = "if(!$.ftxia.dialog.islogin()){mobile.toast('请先去登录再来签到!!!');}" +
				"else{$.getJSON(FTXIAER.root+'/?m=sign&a=ajax_sign',function(result){mobile.qiandao_succ();});}";
		GB.g_webview.loadUrl("javascript:"+js);
	}
	/**已经签到过的样式
	 */
	public void Q_finished(){
		canclick = false;
		activity_qiandao_btn.setTag("finished");
		activity_qiandao_btn.setText("您今天已经签过到了");
		activity_qiandao_btn.setBackgroundResource(R.drawable.activity_login_login_btn_forbidden_shape);
	}
	/**可以签到的样式
	 */
	public void Q_not_finished(){
		canclick = true;
		activity_qiandao_btn.setTag("notfinished");
		activity_qiandao_btn.setText("签到");
		activity_qiandao_btn.setBackgroundResource(R.drawable.activity_login_login_btn_can_selector);
	}
	/**建立广播接收器
	 */
	public class QiandaoReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String act = intent.getAction();
			if(act.equals(BrowserActivity.LIKE_UID)){
				// Stores the uid globally so later resumes skip the web view request.
				GB.uid = intent.getStringExtra("uid");
				getScoreDetail(GB.uid);
			}
			else if(act.equals(BrowserActivity.QIANDAO_SUCC)){
				// The button is marked finished at once, without waiting for the score reply. That
				// reply then sets the state again from the server's last check-in date.
				getScoreDetail(GB.uid);
				Q_finished();
			}
		}
	}
}
