/*
 * Shows a tabbed screen for one menu entry, whose position comes from the launching intent and
 * whose title and category-list URL come from the local MenuAdapterTable row with a matching ord.
 * On each resume the list is downloaded if not yet held and parsed into rows stored in json.
 * Success or failure is announced by a broadcast that the activity itself receives while resumed.
 * On success, refreshUi builds one indicator TextView per row, gives the rows to a pager adapter
 * and simulates a first tab click. Selecting a tab or page scrolls the indicator strip to centre
 * that tab, then slides the underline beneath its text.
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
import com.prinotix.adapter.PubuViewPagerFragmentAdapter;
import com.prinotix.base.PubuFragmentBaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.table.MenuAdapterTable;
import com.prinotix.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RecyclerActivity extends PubuFragmentBaseActivity implements View.OnClickListener
{
	/**
	 * Action used both to send and to filter this activity's own broadcasts; msg1 and err1 are the
	 * two values carried in the notifymsg extra.
	 */
	public static String ActivityNotify = "com.prinotix.juanpi000.RecyclerActivity";
	public static String msg1 = "GetDataFromServerAndRefreshUi_RecyclerActivity";
	public static String err1 = "ServerErr_RecyclerActivity";
	/**
	 * X position of the screen middle, supplied by GB, that a selected tab's centre is scrolled
	 * to.
	 */
	protected int screen_middle_pos;
	protected HorizontalScrollView jp_indicator;
	protected View jp_indicator_slider;
	protected LinearLayout jp_indicator_text_container;
	/**
	 * Tabs are tagged prefix plus index, e.g. "indicator_text2", and IndicatorClick strips the
	 * prefix to get page 2 back.
	 */
	protected String tv_prefix = "indicator_text";
	protected ViewPager pager;
	public LinearLayout dialog;
	public ImageButton dialog_btn1;
	public ImageButton dialog_btn2;
	public ImageButton dialog_btn3;
	private ImageButton btn_headleft;
	private TextView text_headcenter;
	private ImageView imageview_headcenter;
	private ImageButton btn_headright;
	private Handler handler = new Handler();
	protected RecyclerReceiver mainReceiver;
	public LinearLayout dialog_btn3_parent;
	/**
	 * Stays -1 when no pos extra is given, and the database queries then look for ord = -1.
	 */
	private int position = -1;
	protected TextView last_textview;
	/**
	 * Each row holds nine strings in fixed order: name, an empty slot, rule, xpath, img_xpath,
	 * title_xpath, link_xpath, uimg_xpath, uname_xpath; index 0 is the tab text. Null or empty
	 * means not loaded.
	 */
	protected ArrayList<ArrayList<String>> json;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);
		this.screen_middle_pos = GB.getScreenMiddlePos(this);
		if (this.getIntent().getIntExtra("pos", -1) != -1) position = this.getIntent().getIntExtra("pos", -1);
		this.initUi();
	}

	@Override
	protected void onResume()
	{

		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActivityNotify);
		mainReceiver = new RecyclerReceiver();
		// Registered here and unregistered in onPause, so broadcasts sent while paused are lost;
		// getIndicatorTitle covers this by rebuilding when data exists but no tabs do.
		this.registerReceiver(mainReceiver, filter);
		// Runs after registration on every resume, so the download's result broadcast has a
		// receiver.
		this.initData();
	}

	@Override
	protected void onPause()
	{

		super.onPause();
		this.unregisterReceiver(mainReceiver);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.personal_dialog_btn1:
			Intent intent1 = new Intent();
			GB.openActivityAndRemainCurrent(this, UserActivity.class, intent1);
			break;
		case R.id.personal_dialog_btn2:
			Intent intent2 = new Intent();
			GB.openActivityAndRemainCurrent(this, CollectActivity.class, intent2);
			break;
		case R.id.personal_dialog_btn3:
			Intent intent3 = new Intent();
			// Opens the browser with a url and a header flag; this button is hidden when
			// initDialog gets true, as initUi passes.
			intent3.putExtra("url", "http://d.m.taobao.com/my_bag.htm");
			intent3.putExtra("header", "1");
			GB.openActivityAndRemainCurrent(this, BrowserActivity.class, intent3);
			break;
		}
	}

	private void initData()
	{
		this.getIndicatorTitle();
	}

	public void getIndicatorTitle()
	{
		try
		{
			// Exactly one row must match; zero or several rows throw into the catch, which shows a
			// toast and restarts the app through GB.
			final List<MenuAdapterTable> items = GB.db.findAll(Selector.from(MenuAdapterTable.class).where(WhereBuilder.b("ord", "=", position)));
			if (items.size() != 1) throw new Exception();
			final String jsonurl = items.get(0).getSub_Json();
			// Posted to the main thread: no data means download; data with an empty tab container
			// means rebuild; otherwise tabs and pager are left as they are.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (json == null || json.size() == 0)
					{
						downloadJson(jsonurl);
					}
					else if (jp_indicator_text_container.getChildCount() == 0)
					{
						refreshUi(); // 离开期间错过了刷新广播
					}
				}
			});
		} catch (Exception e)
		{
			GB.toast("本地数据出错");
			GB.restartApp(this, 300);
		}
	}

	public void downloadJson(String url)
	{
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>()
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				String json = null;
				// The body is picked by URL suffix: .html or .htm uses the text of the parsed body
				// element, and .json uses the raw response. Any other suffix leaves json null and
				// falls through to err1.
				if (url.endsWith(".html") || url.endsWith(".htm"))
				{
					Document d = Jsoup.parse(responseInfo.result);
					Elements el = d.select("body");
					json = el.get(0).text();
				}
				else if (url.endsWith(".json"))
				{
					json = responseInfo.result;
				}
				if (json != null)
				{
					JSONArray jsonObjs;
					try
					{
						JSONObject jsonObj = new JSONObject(json);
						jsonObjs = jsonObj.getJSONArray("data");
						int jmax = jsonObjs.length();
						ArrayList<String> row;
						// The field is replaced before filling, and the catch resets it to null,
						// so a partial parse is never kept.
						RecyclerActivity.this.json = null;
						RecyclerActivity.this.json = new ArrayList<>();
						for (int i = 0; i < jmax; i++)
						{
							row = new ArrayList<String>();
							// getString throws on a missing key, so one incomplete item aborts the
							// whole list.
							row.add(((JSONObject) jsonObjs.opt(i)).getString("name"));
							row.add("");
							row.add(((JSONObject) jsonObjs.opt(i)).getString("rule"));
							// Single quotes become double quotes, e.g. //div[@class='a'] turns
							// into //div[@class="a"].
							row.add(((JSONObject) jsonObjs.opt(i)).getString("xpath").replaceAll("'", "\""));
							row.add(((JSONObject) jsonObjs.opt(i)).getString("img_xpath").replaceAll("'", "\""));
							row.add(((JSONObject) jsonObjs.opt(i)).getString("title_xpath").replaceAll("'", "\""));
							row.add(((JSONObject) jsonObjs.opt(i)).getString("link_xpath").replaceAll("'", "\""));
							row.add(((JSONObject) jsonObjs.opt(i)).getString("uimg_xpath").replaceAll("'", "\""));
							row.add(((JSONObject) jsonObjs.opt(i)).getString("uname_xpath").replaceAll("'", "\""));
							RecyclerActivity.this.json.add(row);
						}
						// An empty data array is treated as an error, so refreshUi never sees zero
						// rows from here.
						if (RecyclerActivity.this.json.size() <= 0) throw new Exception();
						resetCategoryDate(RecyclerActivity.this.json.size());
						sendReceiver(msg1);
						// Returning skips the err1 broadcast below, which is reached only on the
						// failure paths.
						return;
					} catch (Exception e)
					{
						RecyclerActivity.this.json = null; // 不留下半截数据, 下次回来重新下载
						GB.toast("RecyclerActivity 标题数据出错哦: " + e.getMessage());
					}
				}
				// The receiver acts only on msg1, so err1 triggers no screen change.
				sendReceiver(err1);
			}

			@Override
			public void onFailure(HttpException error, String msg)
			{
				sendReceiver(err1);
			}
		});
	}

	private void initUi()
	{
		initHeader();

		jp_indicator = (HorizontalScrollView) this.findViewById(R.id.jp_indicator);
		jp_indicator_slider = this.findViewById(R.id.jp_indicator_slider);
		jp_indicator_text_container = (LinearLayout) this.findViewById(R.id.jp_indicator_text_container);
		pager = (ViewPager) this.findViewById(R.id.activity_recycler_viewpager);

		initDialog(true);

		// Handles swipes: recolours the tabs and scrolls to the new one; getChildAt(page) relies
		// on tab count matching page count.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int page)
			{
				if (last_textview != null) last_textview.setTextColor(Color.parseColor("#717171"));
				last_textview = (TextView) jp_indicator_text_container.getChildAt(page);
				last_textview.setTextColor(Color.parseColor("#f8285c"));
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						startIndicatorClick(last_textview);
					}
				});
			}

			@Override
			public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	public void startIndicatorClick(View v)
	{
		int[] location = new int[2];
		last_textview.getLocationInWindow(location);
		// Example: tab width 100 at window x 500, screen_middle_pos 360, scrollX 40 gives
		// 50+500-360+40 = 230; scrolling by the extra 190 moves the tab centre from 550 to 360.
		// Position comes from last_textview and width from v; callers pass the same view.
		int targetXScroll = v.getWidth() / 2 + location[0] - screen_middle_pos + jp_indicator.getScrollX();

		ObjectAnimator animator = ObjectAnimator.ofInt(jp_indicator, "ScrollX", targetXScroll);
		animator.setDuration(130);
		// The slider moves only once the scroll ends, so it measures the tab at its settled
		// position.
		animator.addListener(new HVAnimatorListener());
		animator.start();
	}

	public void initDialog(boolean twobtns)
	{
		dialog = (LinearLayout) this.findViewById(R.id.personal_dialog);
		// Without user configuration the dialog is hidden and its buttons are never looked up,
		// leaving those fields null.
		if (!GB.conf_is_user)
		{
			dialog.setVisibility(View.GONE);
			return;
		}
		dialog_btn1 = (ImageButton) this.findViewById(R.id.personal_dialog_btn1);
		dialog_btn2 = (ImageButton) this.findViewById(R.id.personal_dialog_btn2);
		dialog_btn3 = (ImageButton) this.findViewById(R.id.personal_dialog_btn3);
		dialog_btn3_parent = (LinearLayout) this.findViewById(R.id.personal_dialog_btn3_parent);
		dialog_btn1.setOnClickListener(this);
		dialog_btn2.setOnClickListener(this);
		dialog_btn3.setOnClickListener(this);
		if (twobtns) dialog_btn3_parent.setVisibility(View.GONE);
		// The cast expects the dialog to sit in a FrameLayout; the margins are raw pixels, not dp.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dialog.getLayoutParams();
		params.gravity = Gravity.START | Gravity.BOTTOM;
		params.bottomMargin = 27;
		params.leftMargin = 27;
		dialog.setLayoutParams(params);
	}

	private void initHeader()
	{
		btn_headleft = (ImageButton) this.findViewById(R.id.btn_headleft);
		text_headcenter = (TextView) this.findViewById(R.id.text_headcenter);
		imageview_headcenter = (ImageView) this.findViewById(R.id.imageview_headcenter);
		btn_headright = (ImageButton) this.findViewById(R.id.btn_headright);

		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		btn_headleft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		imageview_headcenter.setVisibility(View.GONE);
		text_headcenter.setVisibility(View.VISIBLE);
		List<MenuAdapterTable> items = null;
		try
		{
			// A database failure is ignored and the title keeps its layout default when no row
			// matches.
			items = GB.db.findAll(Selector.from(MenuAdapterTable.class).where(WhereBuilder.b("ord", "=", position)));
		} catch (DbException e)
		{
		}
		if (items != null && !items.isEmpty()) text_headcenter.setText(items.get(0).getTitle());
		btn_headright.setBackgroundResource(R.drawable.bg_null);
		// The right header button is blanked and made inert.
		btn_headright.setOnClickListener(null);
	}

	public void startSliderAnimation()
	{
		int[] location = new int[2];
		last_textview.getLocationInWindow(location);

		int[] slider_location = new int[2];
		jp_indicator_slider.getLocationInWindow(slider_location);

		Paint paint = last_textview.getPaint();
		String str = last_textview.getText().toString();
		float textWidth = paint.measureText(str);
		// Measured text width is truncated and then increased by 1, e.g. 57.4 becomes 58, matching
		// the slider width set in SliderAnimationListener.
		int text_width = (int) (textWidth) + 1;
		// Example: tab at x 300, width 120, text 58 gives 300+(62/2)=331; with the slider at 200
		// the distance is 131.
		int distance = location[0] + ((last_textview.getWidth() - text_width) / 2) - slider_location[0]; // 目标距离

		// TranslateAnimation only shifts drawing; the real translation is applied in
		// SliderAnimationListener.onAnimationEnd.
		TranslateAnimation tAnim = new TranslateAnimation(0.0f, distance, 0.0f, 0.0f);
		tAnim.setDuration(100);
		tAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		tAnim.setAnimationListener(new SliderAnimationListener(distance));
		jp_indicator.invalidate();
		jp_indicator_slider.startAnimation(tAnim);
	}

	public void refreshUi()
	{
		// Tabs are built only once; later calls just install a new pager adapter.
		if (jp_indicator_text_container.getChildCount() == 0)
		{
			int margin = DensityUtils.dp2px(this, GB.indicator_text_margin);
			for (int i = 0; i < this.json.size(); i++)
			{
				TextView tv = new TextView(this);
				tv.setTag(tv_prefix + i);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				params.rightMargin = params.leftMargin = margin;
				tv.setLayoutParams(params);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.parseColor("#717171"));
				tv.setText(this.json.get(i).get(0));
				tv.setOnClickListener(new IndicatorClick());
				jp_indicator_text_container.addView(tv);
			}
			// 模拟第一次点击
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// After 500 ms, clicks the first tab to select page 0 and run the scroll and
					// slider animations.
					jp_indicator_text_container.getChildAt(0).performClick();
				}
			}, 500);
		}
		this.loadData(json);
	}

	/* pageAdapter */
	public void loadData(ArrayList<ArrayList<String>> arr)
	{
		// A new adapter is created on each call and replaces any previous one.
		PubuViewPagerFragmentAdapter adapter = new PubuViewPagerFragmentAdapter(getSupportFragmentManager(), this, arr);
		pager.setAdapter(adapter);
	}

	public void sendReceiver(String notifymsg)
	{
		Intent intent = new Intent();
		// 设定广播名称
		intent.setAction(ActivityNotify);
		intent.putExtra("notifymsg", notifymsg);
		// Sent through the GB.cx context with the action the receiver filters on.
		GB.cx.sendBroadcast(intent);
	}

	public class RecyclerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent intent)
		{
			String s = intent.getStringExtra("notifymsg");
			// Only msg1 leads to a refresh.
			if (s.equals(msg1)) refreshUi();
		}
	}

	public class IndicatorClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (last_textview != null)
			{
				// Clicking the tab that is already selected does nothing.
				if (((TextView) v).getTag().toString().equals(last_textview.getTag().toString())) return;
				last_textview.setTextColor(Color.parseColor("#717171"));
			}
			last_textview = (TextView) v;
			last_textview.setTextColor(Color.parseColor("#f8285c"));
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The page switch waits 280 ms while the scroll starts at once; the page
					// change then runs onPageSelected, which scrolls again to the same tab.
					pager.setCurrentItem(Integer.parseInt(last_textview.getTag().toString().replace(tv_prefix, "")));
				}
			}, 280);
			startIndicatorClick(v);
		}
	}

	public class HVAnimatorListener implements Animator.AnimatorListener
	{
		@Override
		public void onAnimationCancel(Animator animation)
		{
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			// Clears any view animation on the strip before the slider animation is posted.
			jp_indicator.clearAnimation();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					startSliderAnimation();
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animator animation)
		{
		}

		@Override
		public void onAnimationStart(Animator animation)
		{
		}
	}

	public class SliderAnimationListener implements Animation.AnimationListener
	{
		/**
		 * Pixel distance added to the slider's translationX once the animation ends.
		 */
		private float data;

		public SliderAnimationListener(float data)
		{
			this.data = data;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			Paint paint = last_textview.getPaint();
			String str = last_textview.getText().toString();
			float textWidth = paint.measureText(str);
			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) jp_indicator_slider.getLayoutParams();
			// The slider width follows the new tab's text width plus 1, applied 40 ms later
			// through the handler.
			layoutParams.width = (int) (textWidth) + 1;
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					jp_indicator_slider.setLayoutParams(layoutParams);
				}
			}, 40);
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Adds to the current translation because the distance was measured from the slider's
			// present window position; clearing the animation afterwards stops the drawing offset
			// from counting twice.
			jp_indicator_slider.setTranslationX(jp_indicator_slider.getTranslationX() + data);
			jp_indicator_slider.clearAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

	}
}
