/*
 * Shows a points shop as a row of scrollable tabs above a ViewPager, with the tabs and pages built
 * from a JSON config fetched at startup. onCreate sets up the header and views, then posts a
 * download; the HTTP callback parses the config into Cjifen_json entries and broadcasts msg1 on
 * success or err1 otherwise. The receiver, registered only between onResume and onPause, reacts
 * only to msg1 by calling refreshUi, which adds one tab per entry and sets the pager adapter.
 * Selecting a tab by click or swipe recolors it, scrolls the strip to center it, and then slides
 * the underline bar beneath its text.
 */
package com.prinotix.juanpi000;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.JfShopVpFragmentAdapter;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.utils.DensityUtils;
import com.prinotix.utils.JSEscape;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class JifenShopActivity extends FragmentActivity implements View.OnClickListener{
	private ImageButton btn_headleft,btn_headright;
	private TextView text_headcenter,btn_headright_register;
	private ImageView imageview_headcenter; 

	
	/**
	 * Action of the broadcast that sendReceiver sends; the receiver filters on it, and the extra
	 * "notifymsg" carries msg1 or err1.
	 */
	public static String ActivityNotify = GB.getPackName()+".JifenShopReceiver";
	public static String msg1 = "JifenShopActivity_GetDataFromServerAndRefreshUi";
	public static String err1 = "JifenShopActivity_ServerErr";
	
	
	/**
	 * Shared across instances and overwritten on each successful download, with single quotes
	 * turned into double quotes.
	 */
	public static String old_str = "";
	public static String new_str = "";
	/**
	 * X coordinate taken from GB, used by startIndicatorClick as the point to center the selected
	 * tab on.
	 */
	private int screen_middle_pos;
	
	private HorizontalScrollView jp_indicator;
	private View jp_indicator_slider;
	/**
	 * One entry per tab and page; downloadJson replaces the list, and refreshUi and the adapter
	 * read it in the same order.
	 */
	private ArrayList<Cjifen_json> json = new ArrayList<Cjifen_json>();
	private LinearLayout jp_indicator_text_container;
	/**
	 * Currently selected tab; the scroll and slider code measure this view, so it must be set
	 * before they run.
	 */
	private TextView last_textview = null;
	/**
	 * Each tab's tag is this prefix plus its index, e.g. "indicator_text3", which IndicatorClick
	 * strips back to page 3.
	 */
	private String tv_prefix = "indicator_text";
	private ViewPager pager;

	public JifenShopReceiver jfshopReceiver;
	
	
	public Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jifenshop);
		this.screen_middle_pos = GB.getScreenMiddlePos(this);

		initHeader();
		initUi();
		
		// Leaves the list empty so onResume has nothing to rebuild until the download fills it.
		this.json.clear();
		initData();
	}

	protected void onResume() {
		super.onResume();	
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(JifenShopActivity.ActivityNotify);
		mFilter.addAction(msg1);

		jfshopReceiver = new JifenShopReceiver();
		registerReceiver(jfshopReceiver, mFilter);	
		// Broadcasts arriving while paused are lost because the receiver is unregistered then; an
		// empty strip with data already loaded means msg1 was missed.
		if(jp_indicator_text_container.getChildCount() == 0 && json.size() > 0){
			refreshUi();//离开期间错过了刷新广播
		}
		
		GB.tencentMtaBegin(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must pair with the registration in onResume; a new receiver is created on every resume.
		unregisterReceiver(jfshopReceiver);
		
		GB.tencentMtaEnd(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_headleft: 
			finish();
			break;
		case R.id.btn_headright: 
			Intent startqiandao = new Intent();
			// Opens the sign-in screen while keeping this one on the back stack.
			GB.openActivityAndRemainCurrent(this, QianDaoActivity.class, startqiandao);
			break;
		default:
			break;
		}
	}
	
	public void initHeader(){
		btn_headleft = (ImageButton) findViewById(R.id.btn_headleft);
		btn_headright = (ImageButton) findViewById(R.id.btn_headright);
		text_headcenter = (TextView) findViewById(R.id.text_headcenter);
		imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
		btn_headright_register = (TextView) findViewById(R.id.btn_headright_register);
		// Shows the text title in place of the center image and hides the register text.
		imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
		
		
		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		btn_headright.setVisibility(View.VISIBLE);
		btn_headright_register.setVisibility(View.GONE);
		imageview_headcenter.setVisibility(View.GONE);
		
		text_headcenter.setVisibility(View.VISIBLE);
		text_headcenter.setText(getString(R.string.menu_integral));
		text_headcenter.setTextSize(20);
		
		
	    btn_headright.setOnClickListener(this);
	    btn_headleft.setOnClickListener(this);
	}
	
	/**
	 * Config of one tab: its title, a rule string and the XPath strings for an item and its image,
	 * title, price and link.
	 */
	public class Cjifen_json{
		public String title="";
		public String rule="";
		public String item_xpath="";
		public String img_xpath="";
		public String title_xpath="";
		public String price_xpath="";
		public String link_xpath="";
		
		/**
		 * True only when all seven fields are non-empty.
		 */
		public boolean isAvailable(){
			return !"".equals(this.title) && !"".equals(this.rule) && !"".equals(item_xpath) && !"".equals(img_xpath) && !"".equals(title_xpath) && !"".equals(price_xpath) && !"".equals(link_xpath);
		}
		
		/**
		 * Fixed order: title, rule, item, image, title, price and link XPath.
		 */
		public ArrayList<String> toArrayList(){
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(title);
			arr.add(rule);
			arr.add(item_xpath);
			arr.add(img_xpath);
			arr.add(title_xpath);
			arr.add(price_xpath);
			arr.add(link_xpath);
			return arr;
		}
	}

	
	public void initUi(){
		this.jp_indicator = (HorizontalScrollView) findViewById(R.id.jp_indicator);
		this.jp_indicator_slider = findViewById(R.id.jp_indicator_slider);
		this.jp_indicator_text_container = (LinearLayout) findViewById(R.id.jp_indicator_text_container);
		
		this.pager = (ViewPager) findViewById(R.id.activity_jifenshop_viewpager);
		
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swiping pages updates the tab state the same way a tab click does; the page
				// index is used as a child index, which holds because tabs and pages come from the
				// same list.
				if(last_textview != null){
					last_textview.setTextColor(Color.parseColor("#717171"));
				}
				last_textview = (TextView) JifenShopActivity.this.jp_indicator_text_container.getChildAt(position);
				last_textview.setTextColor(Color.parseColor("#f8285c"));
				
				// Posted so the scroll starts after the page-change callback returns.
				JifenShopActivity.this.handler.post(new Runnable(){ 
					@Override
					public void run() {
						startIndicatorClick(last_textview);
					}
				});
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
	}
	
	public class IndicatorClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(last_textview != null){
				// Clicking the already selected tab does nothing, compared by tag.
				if(((TextView)v).getTag().toString().equals(last_textview.getTag().toString())){
					return;
				}
				last_textview.setTextColor(Color.parseColor("#717171"));
			}
			last_textview = (TextView) v;
			last_textview.setTextColor(Color.parseColor("#f8285c"));
			// The page switch waits 280 ms so the strip scroll and slider move start first; the
			// index comes from the tag, not the view's position.
			JifenShopActivity.this.handler.postDelayed(new Runnable(){ 
				@Override
				public void run() {
					JifenShopActivity.this.pager.setCurrentItem(Integer.parseInt(last_textview.getTag().toString().replace(tv_prefix, "")));
				}
			}, 280);
					
			startIndicatorClick(v);
		}
	}
	
	
	public void startIndicatorClick(View v){
		int [] location = new int[2];
		// Position is read from last_textview while the width comes from v; every caller passes
		// last_textview, so both describe the same tab.
		last_textview.getLocationInWindow(location);
		
		int width = v.getWidth();
		// Scroll needed to put the tab's center at screen_middle_pos. E.g. width 100, left 500,
		// middle 360, current scroll 40 gives 50 + 500 - 360 + 40 = 230.
		int targetXScroll = ((width/2) + location[0]) - screen_middle_pos + jp_indicator.getScrollX();
		
		// Animates the view's scrollX to the target over 130 ms; the slider moves only once this
		// ends.
		ObjectAnimator animator = ObjectAnimator.ofInt(jp_indicator, "ScrollX", new int[]{targetXScroll});
        animator.setDuration(130);
        animator.addListener(new HVAnimatorListener());
        animator.start();
	}
	
	public class HVAnimatorListener implements Animator.AnimatorListener{

		@Override
		public void onAnimationStart(Animator animator) {
			
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			jp_indicator.clearAnimation();
			
			// The slider is measured after the scroll has settled, so its window positions match
			// the final scroll.
			handler.post(new Runnable(){ 
				@Override
				public void run() {
					startSliderAnimation();
				}
			});
		}

		@Override
		public void onAnimationCancel(Animator animator) {
			
		}

		@Override
		public void onAnimationRepeat(Animator animator) {
			
		}
	}
	
	/**
	 * Holds the distance the slider was asked to move; a TranslateAnimation only moves the
	 * drawing, so the end handler adds it to translationX to keep the bar there.
	 */
	public class SliderAnimationListener implements Animation.AnimationListener{
		private float data;
		
		public SliderAnimationListener(float data){
			this.data = data;
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			jp_indicator_slider.setTranslationX(jp_indicator_slider.getTranslationX() + data);
			jp_indicator_slider.clearAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			// Resizes the bar to the selected text's width plus one pixel, applied 40 ms later
			// while the move plays.
			Paint paint = last_textview.getPaint();
	        String str = last_textview.getText().toString();
	        final float textWidth = paint.measureText(str);
	
	        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) jp_indicator_slider.getLayoutParams();

	        layoutParams.width = (int) textWidth+1;
	        handler.postDelayed(new Runnable(){ 
				@Override
				public void run() {
					jp_indicator_slider.setLayoutParams(layoutParams);
				}
			}, 40);
		}
	}
	
	public void startSliderAnimation(){
		int [] location = new int[2];
		last_textview.getLocationInWindow(location);
		
		int [] slider_location = new int[2];
		jp_indicator_slider.getLocationInWindow(slider_location);
		
		
		Paint paint = last_textview.getPaint();
        String str = last_textview.getText().toString();
        final float textWidth = paint.measureText(str);
        int text_width = (int) textWidth+1;
        // Offset from the slider's left edge to the start of the centered text. E.g. tab left 200,
        // tab width 120, text width 80, slider left 150 gives 200 + 20 - 150 = 70.
        int distance = location[0] + (last_textview.getWidth() - text_width)/2 - slider_location[0];
		
		
        TranslateAnimation tAnim = new TranslateAnimation(0, distance, 0, 0);
        tAnim.setDuration(100);
        tAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        tAnim.setAnimationListener(new SliderAnimationListener(distance));

		jp_indicator.invalidate();
		jp_indicator_slider.startAnimation(tAnim);
	}
	
	private void initData() {
		getIndicatorTitle();
	}
	
	public void getIndicatorTitle(){
		// Posted so the request starts after onCreate has returned.
		handler.post(new Runnable(){ 
			@Override
			public void run() {
				downloadJson(GB.jifne_shop_url);
			}
		});
	}
	
	public void downloadJson(String url){
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
		    url,
		    new RequestCallBack<String>() {

		        @Override
		        public void onSuccess(ResponseInfo<String> responseInfo) {
					// The response is parsed as HTML with GB.site as base URI, and only the body
					// text is kept as the JSON string.
					String json = Jsoup.parse(responseInfo.result, GB.site).body().text();
		        	if(json != null){
				        try{
				        	JSONObject jobj = new JSONObject(json);
							JSONArray obj = jobj.getJSONArray("data");
				        	// Expects a top-level "data" array plus "old_str" and "new_str"; any
				        	// missing key throws and leads to the catch below.
				        	JifenShopActivity.old_str = jobj.getString("old_str").replaceAll("'", "\"");
				        	JifenShopActivity.new_str = jobj.getString("new_str").replaceAll("'", "\"");
				        	
				        	int jmax = obj.length();
				        	
				        	// Replaces the list rather than clearing it, so an adapter built from
				        	// the old list keeps its own reference.
				        	JifenShopActivity.this.json = null;
				        	JifenShopActivity.this.json = new ArrayList<Cjifen_json>();
				        	
				        	for(int i=0; i<jmax; i++){
				        		Cjifen_json item = new Cjifen_json();
				        		// Every entry must have all seven keys, "xpath" being the item
				        		// XPath; titles are unescaped and the rest have single quotes
				        		// turned into double quotes.
				        		item.title = JSEscape.unescape(	((JSONObject) obj.opt(i)).getString("title")	);
				        		item.rule =	((JSONObject) obj.opt(i)).getString("rule").replaceAll("'", "\"");
				        		
				        		item.item_xpath = ((JSONObject) obj.opt(i)).getString("xpath").replaceAll("'", "\"");
				        		item.img_xpath = ((JSONObject) obj.opt(i)).getString("img_xpath").replaceAll("'", "\"");
				        		item.title_xpath = ((JSONObject) obj.opt(i)).getString("title_xpath").replaceAll("'", "\"");
				        		item.price_xpath = ((JSONObject) obj.opt(i)).getString("price_xpath").replaceAll("'", "\"");
				        		item.link_xpath = ((JSONObject) obj.opt(i)).getString("link_xpath").replaceAll("'", "\"");
				        		
				        		JifenShopActivity.this.json.add(item);
				        	}
				        	// An empty "data" array counts as an error, so refreshUi never runs
				        	// with no tabs.
				        	if(JifenShopActivity.this.json.size() > 0){
				        		JifenShopActivity.this.sendReceiver(msg1);
				        	}
				        	else{
				        		JifenShopActivity.this.sendReceiver(err1);
				        	}   					
							
				        }catch(Exception e){
				        	JifenShopActivity.this.json.clear();//不留下半截数据
				        	GB.toast("标题数据出错哦: "+e.getMessage());
				        	JifenShopActivity.this.sendReceiver(err1);
				        }
		        	}
		        	else{
						JifenShopActivity.this.sendReceiver(err1);
					}
		        }
		        
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// Any failed request is reported as err1, which the receiver ignores, so the
					// strip stays empty.
					JifenShopActivity.this.sendReceiver(err1);	
				}
		});		
	}
	
	
	
	
	
	public class JifenShopReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String notifyMsg = intent.getStringExtra("notifymsg");
			
			// Only msg1 rebuilds the UI; err1 causes no change.
			if (notifyMsg.equals(msg1)) {
				refreshUi();
			}
		}
	}
	
	public void refreshUi(){
		
		// The GB margin in dp is converted to pixels and applied on both sides of every tab.
		int margin = DensityUtils.dp2px(this, GB.indicator_text_margin);
		for(int i=0; i<this.json.size(); i++){
			TextView tv = new TextView(this);
			tv.setTag(this.tv_prefix+i);
			// Wrap-content width with weight 1, so short tab rows share the spare width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			params.leftMargin = margin;
			params.rightMargin = margin;
			tv.setLayoutParams(params);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.parseColor("#717171"));
			tv.setText(this.json.get(i).title);
			
			tv.setOnClickListener(new IndicatorClick());
			
			this.jp_indicator_text_container.addView(tv);
		}
		
		
		this.handler.postDelayed(new Runnable() {
	          @Override
	          public void run() {//此处的run()方法会在更新界面后调用
	        	  // Clicking the first tab selects it, scrolls the strip and places the slider
	        	  // once layout is done.
	        	  JifenShopActivity.this.jp_indicator_text_container.getChildAt(0).performClick();
	          }
	      }, 500);
		
		
		loadData(this.json);
	}
	
	
	/**
	 * The adapter gets the same list the tabs were built from, keeping page and tab indices
	 * aligned.
	 */
	public void loadData(ArrayList<Cjifen_json> arr){
			
			JfShopVpFragmentAdapter adapter = new JfShopVpFragmentAdapter(this.getSupportFragmentManager(), arr);
			this.pager.setAdapter(adapter);
	}
	
	public void sendReceiver(String notifymsg) {
		Intent intent = new Intent();
		intent.setAction(ActivityNotify);
		intent.putExtra("notifymsg", notifymsg);
		// Sent through GB's shared context and delivered to this activity's receiver only while it
		// is registered.
		GB.cx.sendBroadcast(intent);
	}
	
}
