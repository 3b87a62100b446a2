/*
 * Shows one category screen: the "pos" Intent extra selects a menu row in the local database,
 * whose title labels the header and whose sub-JSON address is downloaded to list sub-categories.
 * Each sub-category becomes a tab in a horizontal strip and a page in a ViewPager of fragments.
 * The download result reaches the screen only as a broadcast to a receiver that is registered
 * between onResume and onPause, so refreshUi runs only while the screen is in front. Selecting a
 * tab, by tap or by swipe, recolors it, animates the strip to center it, and then slides the
 * underline slider under its text.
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
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.ViewPagerFragmentAdapter;
import com.prinotix.base.FragmentBaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.table.MenuAdapterTable;
import com.prinotix.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class CategoryActivity extends FragmentBaseActivity implements View.OnClickListener {
	
	/**
	 * Action shared by sendReceiver and the IntentFilter built in onResume; the message itself
	 * travels in the "notifymsg" extra.
	 */
	public static String ActivityNotify="com.prinotix.juanpi000.CategoryReceiver";
	public static String msg1="GetDataFromServerAndRefreshUi_CategoryReceiver";
	public static String err1="ServerErr_CategoryReceiver";
	
	protected HorizontalScrollView jp_indicator;
	protected View jp_indicator_slider;
	protected LinearLayout jp_indicator_text_container;
	protected ViewPager pager;
	
	//底部弹出对话框
	public LinearLayout dialog;  
	public ImageButton dialog_btn1,dialog_btn2,dialog_btn3;
	public LinearLayout dialog_btn3_parent;
	
	protected String tv_prefix="indicator_text";
	/**
	 * Currently highlighted tab, shared by the page listener, IndicatorClick and both animation
	 * steps, which read its position when they run rather than when they are scheduled.
	 */
	protected TextView last_textview;
	
	/**
	 * One row per sub-category, eleven strings each, in the order listed in downloadJson; null or
	 * empty means no usable download yet, and it survives pauses so a resume does not download
	 * again.
	 */
	protected ArrayList<ArrayList<String>> json;
	
	protected CategoryReceiver mainReceiver;
	
	private ImageButton btn_headleft;
	private TextView text_headcenter;
	private ImageView imageview_headcenter;
	private ImageButton btn_headright;
	
	private Handler handler=new Handler();
	
	/**
	 * Stays -1 when the extra is missing, so both database lookups then query for ord = -1.
	 */
	private int position=-1;
	
	/**
	 * Window x coordinate that startIndicatorClick aligns the selected tab's center with.
	 */
	protected int screen_middle_pos;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragment_activity);
		
		screen_middle_pos=GB.getScreenMiddlePos(CategoryActivity.this);
		
		if (getIntent().getIntExtra("pos", -1)!=-1) {
			position=getIntent().getIntExtra("pos", -1);
		}
		
		initUi();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter=new IntentFilter();
		filter.addAction(ActivityNotify);
		mainReceiver=new CategoryReceiver();
		// A new receiver is registered on every resume and unregistered on every pause, so a
		// broadcast sent while paused is lost; getIndicatorTitle covers that case on the next
		// resume.
		registerReceiver(mainReceiver, filter);
		
		initData();
	}



	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mainReceiver);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.personal_dialog_btn1:
			//个人中心
			GB.openActivityAndRemainCurrent(CategoryActivity.this, UserActivity.class, new Intent());
			break;
		case R.id.personal_dialog_btn2:
			//我的收藏夹
			GB.openActivityAndRemainCurrent(CategoryActivity.this, CollectActivity.class, new Intent());
			break;
		case R.id.personal_dialog_btn3:
			//我的购物袋
			intent=new Intent();
			// The "header" extra is passed through to BrowserActivity together with the page
			// address.
			intent.putExtra("url", "http://d.m.taobao.com/my_bag.htm");
			intent.putExtra("header", "1");
			GB.openActivityAndRemainCurrent(CategoryActivity.this, BrowserActivity.class, intent);
			break;
		default:
			break;
		}
	}



	/*
	 * 初始化数据
	 */
	private void initData() {
		getIndicatorTitle();
	}
	
	/*
	 * 初始化头部
	 */
	private void initHeader() {
		btn_headleft=(ImageButton)findViewById(R.id.btn_headleft);
		text_headcenter=(TextView)findViewById(R.id.text_headcenter);
		imageview_headcenter=(ImageView)findViewById(R.id.imageview_headcenter);
		btn_headright=(ImageButton)findViewById(R.id.btn_headright);

		
		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		btn_headleft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		imageview_headcenter.setVisibility(View.GONE);
		text_headcenter.setVisibility(View.VISIBLE);
		// A database error is swallowed and leaves items null, so the header keeps whatever text
		// the layout gives it.
		List<MenuAdapterTable> items=null;
		try {
			items=GB.db.findAll(
					Selector.from(MenuAdapterTable.class).where(
							WhereBuilder.b("ord","=",position)));
		} catch (DbException e) {
		}
		if (items!=null&&!items.isEmpty()) {
			text_headcenter.setText(items.get(0).getTitle());
		}
		
		// The right header button is blanked and loses its click handler, leaving it inert on this
		// screen.
		btn_headright.setBackgroundResource(R.drawable.bg_null);
		btn_headright.setOnClickListener(null);
	}
	
	/**
	 * 初始化页面UI
	 */
	private void initUi() {
		
		initHeader();
		
		jp_indicator=(HorizontalScrollView)findViewById(R.id.jp_indicator);
		jp_indicator_slider=findViewById(R.id.jp_indicator_slider);
		jp_indicator_text_container=(LinearLayout)findViewById(R.id.jp_indicator_text_container);
		
		pager=(ViewPager)findViewById(R.id.base_fragment_activity_viewpager);
		
		// true hides the third button's parent, so only the first two dialog buttons show here.
		initDialog(true);
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Swipe path of selection: the previous tab goes back to the plain color and the
				// tab at the same index becomes highlighted; indexes match because tabs and pages
				// are both built from the same json list.
				if (last_textview!=null) {
					last_textview.setTextColor(Color.parseColor("#717171"));
				}
				last_textview=(TextView)jp_indicator_text_container.getChildAt(position);
				last_textview.setTextColor(Color.parseColor("#f8285c"));
				// Centering is posted to the next turn of the main loop rather than run inside the
				// pager callback.
				handler.post(new Runnable() {
					public void run() {
						startIndicatorClick(last_textview);
					}
				});
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	public void initDialog(boolean twobtns) {
		dialog=(LinearLayout)findViewById(R.id.personal_dialog);
		// When user features are off the panel is hidden and the button fields are never looked
		// up, so they stay null.
		if (!GB.conf_is_user) {
			dialog.setVisibility(View.GONE);
			return;
		}
		dialog_btn1=(ImageButton)findViewById(R.id.personal_dialog_btn1);
		dialog_btn2=(ImageButton)findViewById(R.id.personal_dialog_btn2);
		dialog_btn3=(ImageButton)findViewById(R.id.personal_dialog_btn3);
		dialog_btn3_parent=(LinearLayout)findViewById(R.id.personal_dialog_btn3_parent);
		dialog_btn1.setOnClickListener(this);
		dialog_btn2.setOnClickListener(this);
		dialog_btn3.setOnClickListener(this);
		if (twobtns) {
			dialog_btn3_parent.setVisibility(View.GONE);
		}
		// The cast requires the dialog's parent to be a FrameLayout; the 27 margins are set in raw
		// pixels, not dp.
		FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)dialog.getLayoutParams();
		params.gravity=Gravity.START|Gravity.BOTTOM;
		params.bottomMargin=27;
		params.leftMargin=27;
		dialog.setLayoutParams(params);
	}
	
	/**
	 * 获取指示标题,左边开头
	 */
	public void getIndicatorTitle() {
		List<MenuAdapterTable> items=null;
		try {
			items=GB.db.findAll(
					Selector.from(MenuAdapterTable.class).where(
							WhereBuilder.b("ord","=",position)));
			// Zero or several matching rows count as corrupt local data, as does any exception
			// from the query, and lead to the toast and restartApp with 300.
			if (items.size()!=1) {
				throw new Exception();
			}
			final String jsonurl=items.get(0).getSub_Json();
			handler.post(new Runnable() {
				public void run() {
					// Three cases: no data triggers a download; data without tabs means the
					// refresh broadcast arrived while paused, so tabs are rebuilt; otherwise tabs
					// and pager are left as they are.
					if (json==null||json.size()==0) {
						downloadJson(jsonurl);
					} else if (jp_indicator_text_container.getChildCount()==0) {
						refreshUi();//离开期间错过了刷新广播
					}
				}
			});
		} catch (Exception e) {
			GB.toast("本地数据出错");
			GB.restartApp(CategoryActivity.this,300);
		}
	}
 
	
	/*
	 * 触发指示器点击
	 */
	public void startIndicatorClick(View v) {
			//实际移动，根据基准点移到中间，
		int array[]=new int[2];
		// Position comes from last_textview but width from v; every caller passes last_textview,
		// so both describe the same view.
		last_textview.getLocationInWindow(array);
		float x=array[0]+v.getWidth()/2;
		
		// Example: tab center at x 500, screen middle 360, current scroll 100 gives offset 240;
		// scrolling 140 further moves the tab center onto 360.
		int offset=(int)(x-screen_middle_pos+jp_indicator.getScrollX());
		// ObjectAnimator drives the strip through its setScrollX over 130 ms; the listener chains
		// the slider animation once the scroll is finished.
		ObjectAnimator animator = ObjectAnimator.ofInt(jp_indicator,"ScrollX",new int[]{offset});
		animator.setDuration(130);
		animator.addListener(new HVAnimatorListener());
		animator.start();
	}
	
	public class HVAnimatorListener implements Animator.AnimatorListener{
		@Override
		public void onAnimationStart(Animator arg0) {
		}
		@Override
		public void onAnimationEnd(Animator arg0) {
			jp_indicator.clearAnimation();
			handler.post(new Runnable() {
				public void run() {
					startSliderAnimation();
				}
			});
		}

		@Override  
		public void onAnimationCancel(Animator arg0) {
		}
		@Override
		public void onAnimationRepeat(Animator arg0) {
		}
		
	}
	
	/*
	 * 滑动指示器当前所在的文字，进行变化
	 */
	public void startSliderAnimation() {
		//水平代减就可以获取文字的宽度了！文字中间点 和 slider的X点，差值就是所需要移动的。
		int[] array1=new int[2];
		int[] array2=new int[2];
		last_textview.getLocationInWindow(array1);
		jp_indicator_slider.getLocationInWindow(array2);
		Paint mPaint=last_textview.getPaint();
		float fm=mPaint.measureText(last_textview.getText().toString());
		int len=(int)fm+1;
		// Target is the left edge of the text itself, centered in its view, relative to the
		// slider's current window x; e.g. tab at 200, width 120, text 80 gives text start 220, and
		// a slider at 150 must move 70.
		int translate=array1[0]+(last_textview.getWidth()-len)/2-array2[0];
		
		// TranslateAnimation only shifts drawing; SliderAnimationListener commits the same
		// distance to translationX when it ends.
		TranslateAnimation  tAnim=new  TranslateAnimation(0,translate,0, 0);
		tAnim.setDuration(100);
		tAnim.setInterpolator(new  AccelerateDecelerateInterpolator ());
		tAnim.setAnimationListener(new SliderAnimationListener(translate));
		jp_indicator.invalidate();
		jp_indicator_slider.startAnimation(tAnim);

	}
	
	public class SliderAnimationListener implements Animation.AnimationListener {
		
		/**
		 * Distance the slider was animated by, added to its real translation at the end.
		 */
		private float data;
		
		public SliderAnimationListener(float data) {
			this.data=data;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			Paint mPaint=last_textview.getPaint();
			float fm = mPaint.measureText(last_textview.getText().toString());
			
			final LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)jp_indicator_slider.getLayoutParams();//取滑块当前的布局参数
			// Slider width becomes the measured text width plus one, matching len in
			// startSliderAnimation; the new layout is applied 40 ms after the slide starts.
			layoutParams.width=(int)fm+1;
			handler.postDelayed(new Runnable() {
				public void run() {
					jp_indicator_slider.setLayoutParams(layoutParams);
				}
			}, 40);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Adding the distance and clearing the animation leaves the slider where it was drawn
			// instead of springing back to its old position.
			jp_indicator_slider.setTranslationX(jp_indicator_slider.getTranslationX()+data);
			jp_indicator_slider.clearAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	public class IndicatorClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (last_textview!=null) {
				// Tags are compared as strings, so tapping the tab that is already selected does
				// nothing.
				if (((TextView)v).getTag().toString().equals(last_textview.getTag().toString())) {
					return;
				} else {
					last_textview.setTextColor(Color.parseColor("#717171"));
				}
			}
			
			//指针变色
			last_textview=(TextView)v;
			last_textview.setTextColor(Color.parseColor("#f8285c"));
			
			//切换到对应的页面
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The tag "indicator_text" plus an index is turned back into that index; a
					// page change also fires onPageSelected, which recolors and centers the same
					// tab again.
					pager.setCurrentItem(Integer.parseInt(last_textview.getTag().toString().replace(tv_prefix, "")));
				}
			}, 280);
			
			//滑动指示器开始
			startIndicatorClick(v);
		}
		
	}

	/**
	 * Runs the GET asynchronously; whatever happens, the outcome reaches the screen only as a
	 * broadcast.
	 */
	public void downloadJson(String url) {
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
			    url,
			    new RequestCallBack<String>() {
			
							//每行字段顺序：
							//0 name
							//1 空字符串
							//2 rule
							//3 xpath
							//4 img_xpath
							//5 title_xpath 
							//6 price_xpath
							//7 discount_xpath
							//8 tbtm_xpath
							//9 link_xpath
							//10 iid_xpath
				
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String json=null;
					// The address ending picks the parsing: for .html or .htm the JSON is the
					// visible text of the page body, for .json it is the raw response, and any
					// other ending is reported as a server error.
					if (url.endsWith(".html") || url.endsWith(".htm")) {
						json=Jsoup.parse(responseInfo.result).select("body").get(0).text();
					} else if (url.endsWith(".json")) {
						json=responseInfo.result;
					}
					if (json==null) {
						sendReceiver(err1);//服务器出错
						return;
					}
					try {
					    // Expects a top-level object with a "data" array; a missing key or a
					    // non-object element throws and lands in the catch.
					    JSONArray jsonObjs=new JSONObject(json).getJSONArray("data");
						int jmax=jsonObjs.length();
						CategoryActivity.this.json=null;//初始化json
						CategoryActivity.this.json=new ArrayList<ArrayList<String>>();
						for (int i=0;i<jmax;i++) {
							ArrayList<String> fields = new ArrayList<String>();
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("name"));
							// Slot 1 stays an empty string so the later fields keep the indexes
							// listed above.
							fields.add("");
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("rule"));
							// Single quotes become double quotes in every xpath field, so
							// [@class='a'] becomes [@class="a"].
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("xpath").replaceAll("'", "\""));
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("img_xpath").replaceAll("'", "\""));
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("title_xpath").replaceAll("'", "\""));
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("price_xpath").replaceAll("'", "\""));
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("discount_xpath").replaceAll("'", "\""));
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("tbtm_xpath").replaceAll("'", "\""));
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("link_xpath").replaceAll("'", "\""));
							fields.add(((JSONObject)jsonObjs.opt(i)).getString("iid_xpath").replaceAll("'", "\""));
							CategoryActivity.this.json.add(fields);
						}
						// An empty "data" array is treated like a failed download.
						if (CategoryActivity.this.json.size()<=0) {
							throw new Exception();
						}
						resetCategoryDate(CategoryActivity.this.json.size());
						sendReceiver(msg1);//刷新UI
						
					} catch (Exception e) {
						CategoryActivity.this.json=null;//不留下半截数据, 下次回来重新下载
						sendReceiver(err1);//服务器出错
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					sendReceiver(err1);//服务器出错
				}
			});
		}
	
	
	/*
	 * 展现UI
	 */
	public void refreshUi() {
		int init_size=0;
		// Tabs are built only when the container is empty, so a repeated refresh keeps the
		// existing tabs but still rebuilds the pager below.
		if (jp_indicator_text_container.getChildCount()==0) {
				
				int margin=DensityUtils.dp2px(this, GB.indicator_text_margin);
				for (int i=init_size;i<json.size();i++) {
					TextView tv=new TextView(this);
					tv.setTag(tv_prefix+i);
					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
							params.leftMargin=margin;
							params.rightMargin=margin;
							tv.setLayoutParams(params);
							tv.setGravity(Gravity.CENTER);
					tv.setTextColor(Color.parseColor("#717171"));
					tv.setText(json.get(i).get(0));
					tv.setOnClickListener(new IndicatorClick());
					jp_indicator_text_container.addView(tv);
					 
				}
				// After 500 ms the first tab is clicked programmatically, which sets the initial
				// highlight, page, scroll and slider through IndicatorClick.
				handler.postDelayed(new Runnable() {
					public void run() {
						//初始化指示标记
						jp_indicator_text_container.getChildAt(0).performClick();
					}
				}, 500);
		}
		
		loadData(json);
	}
	
	public void loadData(ArrayList<ArrayList<String>> arr) {
		// A new adapter is built over the whole list on every call, replacing the previous one.
		ViewPagerFragmentAdapter adapter=new ViewPagerFragmentAdapter(getSupportFragmentManager(), this, arr);
		pager.setAdapter(adapter);
	}
	
	public void sendReceiver(String data) {
		Intent intent=new Intent();
		intent.setAction(ActivityNotify);
		intent.putExtra("notifymsg", data);
		// Sent through the shared GB.cx context rather than this activity.
		GB.cx.sendBroadcast(intent);
	}
	
	public class CategoryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String notifymsg=intent.getStringExtra("notifymsg");
			// Any message other than the two known values is ignored.
			if (notifymsg.equals(msg1)) {
				refreshUi();
			} else if (notifymsg.equals(err1)) {
				GB.toast("服务器出错");
			}
		}
	}
	

}
