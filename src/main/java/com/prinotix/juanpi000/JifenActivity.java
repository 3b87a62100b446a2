/*
 * Shows a score total and a list of score records scraped from a web page. Each onResume fetches a
 * JSON config from GB.jifen_url holding a page URL template and Jsoup selectors, then loads that
 * URL into the shared GB.g_webview. A broadcast receiver, registered in onResume and removed in
 * onPause, waits for the page-loaded broadcast, injects JavaScript that hands the page HTML back,
 * and then parses GB.g_webview.htmlstr with the selectors to fill the total and the list. The
 * screen switches from a waiting state to either the list or an empty message.
 */
package com.prinotix.juanpi000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.JifenAdapter;
import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CJifenItems;
import com.prinotix.ui.ProgressWheel;
import com.prinotix.ui.UserWebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JifenActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btn_headleft, btn_headright;
	private TextView text_headcenter;
	private ImageView imageview_headcenter;
	private TextView btn_headright_register;

	private LinearLayout activity_jifen_all, activity_jifen_bg;
	private TextView activity_jifen_msg, activity_jifen_total_score;
	private ListView activity_jifen_listview;
	private LinearLayout activity_jifen_middle_loading_parent;
	private ProgressWheel activity_jifen_middle_loading;

	/**
	 * Filled by getJson from the fetched config and read later by doGetItems and the receiver, so
	 * every field stays an empty string until a fetch succeeds.
	 */
	private JifenJson jjson = new JifenJson();

	private JifenReceiver jifenReceiver;

	private JifenAdapter adapter;

	/**
	 * Replaces the |page| token in the URL template. Nothing in this class changes it, so each
	 * load asks for page 1: a template ending ?p=|page| becomes ?p=1.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jifen);

		initHeader();
		initUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered before the fetch starts, so the webview broadcasts set off by
		// doGetItems are not missed. onPause removes it, so each resume creates a fresh one.
		registerCollectReceiver();

		hideJifenAll();
		hideMsg();
		showWaiting();
		getJson();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, which always runs before onPause, so
		// jifenReceiver is set here.
		unregisterReceiver(jifenReceiver);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_headleft:
			this.finish();
			break;
		}

	}

	/**
	 * collect_rul is the page URL template with a |page| token. The other five strings are passed
	 * to Jsoup select, so they must be selectors Jsoup accepts.
	 */
	public class JifenJson {
		public String collect_rul = "";
		public String total_xpath = "";
		public String tr_xpath = "";
		public String event_xpath = "";
		public String score_xpath = "";
		public String time_xpath = "";

		public boolean isAvailable() {
			return !"".equals(collect_rul)
					&& !"".equals(total_xpath)
					&& !"".equals(tr_xpath)
					&& !"".equals(event_xpath)
					&& !"".equals(score_xpath)
					&& !"".equals(time_xpath);
		}
	}

	public class JifenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String act = intent.getAction();

			// GB.g_webview is shared, so a UWV_R2 page-loaded event acts only when the webview URL
			// equals the current score-page URL. The injected script wraps the document's inner
			// HTML in an html tag and passes it to mobile.getHtml. The UWV_GET_HTML branch then
			// reads that HTML from GB.g_webview.htmlstr.
			if (act.equals(UserWebView.UWV_R1)) {
			} else if (act.equals(UserWebView.UWV_R2)) {
				// once the score page has loaded, hand its HTML back to the app
				if (GB.g_webview.webview.getUrl().equals(
						jjson.collect_rul
								.replace("|page|", page + "")))
					GB.g_webview
							.loadUrl("javascript:var lghh='<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>';mobile.getHtml(lghh);");
			} else if (act.equals(UserWebView.UWV_GET_HTML)) {

				String burl = GB.site;

				// GB.site is the base URI, so relative links in the page resolve against it.
				String total_score = Jsoup.parse(GB.g_webview.htmlstr, burl)
						.select(jjson.total_xpath).text();
				activity_jifen_total_score.setText(total_score);

				// The HTML is parsed again here, and each element matching tr_xpath is one
				// candidate record row.
				Elements es = Jsoup.parse(GB.g_webview.htmlstr, burl)
						.select(jjson.tr_xpath);

				ArrayList<CJifenItems> itemarr = new ArrayList<CJifenItems>();
				for (Element ele : es) {
					// A row needs a match for all three cell selectors, or get(0) below would have
					// nothing to return. Rows missing any, such as a header, are skipped, and only
					// the first match of each selector is used.
					if (ele.select(jjson.score_xpath).isEmpty()
							|| ele.select(jjson.event_xpath).isEmpty()
							|| ele.select(jjson.time_xpath).isEmpty())
						continue;// 缺格的行 (如表头) 不是积分记录
					CJifenItems ci = new CJifenItems();
					ci.score = ele.select(jjson.score_xpath).get(0).text();
					ci.event = ele.select(jjson.event_xpath).get(0).text();
					ci.time = ele.select(jjson.time_xpath).get(0).text();
					itemarr.add(ci);
				}

				// An empty item is always appended last, so the real record count is size minus
				// one.
				CJifenItems ci_a = new CJifenItems();
				ci_a.score = "";
				ci_a.event = "";
				ci_a.time = "";
				itemarr.add(ci_a);

				hideWaiting();

				// With 3 matched rows and a header skipped, 2 records plus the empty item give
				// size 3 and the list shows. With no valid rows the size is 1 and the message
				// shows instead.
				if (itemarr.size() > 1) {// 最后一行是"没有更多了"
					adapter = new JifenAdapter(itemarr);
					activity_jifen_listview.setAdapter(adapter);
					hideMsg();
					showJifenAll();
				} else {
					hideJifenAll();
					showMsg();
				}

			}

		}
	}

	/****************************** 初始化head ******************************/
	public void initHeader() {
		// The left button closes the activity through onClick, the right-hand controls are hidden,
		// and the title shows the score string.
		btn_headleft = (ImageButton) super.findViewById(R.id.btn_headleft);
		btn_headright = (ImageButton) super.findViewById(R.id.btn_headright);
		text_headcenter = (TextView) super.findViewById(R.id.text_headcenter);

		imageview_headcenter = (ImageView) super
				.findViewById(R.id.imageview_headcenter);
		btn_headright_register = (TextView) super
				.findViewById(R.id.btn_headright_register);
		imageview_headcenter = (ImageView) super
				.findViewById(R.id.imageview_headcenter);

		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		btn_headright.setVisibility(View.GONE);

		btn_headright_register.setVisibility(View.INVISIBLE);
		btn_headright_register.setText("");
		imageview_headcenter.setVisibility(View.GONE);
		text_headcenter.setVisibility(View.VISIBLE);
		text_headcenter.setText(getString(R.string.score));
		text_headcenter.setTextSize(20);

		btn_headright_register.setOnClickListener(null);
		btn_headleft.setOnClickListener(this);
	}

	public void initUi() {

		activity_jifen_all = (LinearLayout) findViewById(R.id.activity_jifen_all);

		activity_jifen_bg = (LinearLayout) findViewById(R.id.activity_jifen_bg);
		activity_jifen_total_score = (TextView) findViewById(R.id.activity_jifen_total_score);
		activity_jifen_listview = (ListView) findViewById(R.id.activity_jifen_listview);
		activity_jifen_middle_loading_parent = (LinearLayout) findViewById(R.id.activity_jifen_middle_loading_parent);
		activity_jifen_middle_loading = (ProgressWheel) findViewById(R.id.activity_jifen_middle_loading);
		activity_jifen_msg = (TextView) findViewById(R.id.activity_jifen_msg);

		// Shows jp_score_bg in activity_jifen_bg while the remote background loads, and keeps it
		// there if loading fails.
		BitmapUtils bitmapUtils = new BitmapUtils(this);

		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setLoadFailedDrawable(getResources().getDrawable(
				R.drawable.jp_score_bg));
		config.setLoadingDrawable(getResources().getDrawable(
				R.drawable.jp_score_bg));
		bitmapUtils.display(activity_jifen_bg, "http://www.images.example/aaabbbcccddd,png", config);

	}

	public void hideWaiting() {
		// The wheel is stopped as well as hidden, and showWaiting restarts it with spin.
		activity_jifen_middle_loading.stopSpinning();
		activity_jifen_middle_loading.setVisibility(View.GONE);
		activity_jifen_middle_loading_parent.setVisibility(View.GONE);
	}

	public void showWaiting() {
		activity_jifen_middle_loading.spin();
		activity_jifen_middle_loading.setVisibility(View.VISIBLE);
		activity_jifen_middle_loading_parent.setVisibility(View.VISIBLE);
	}

	public void hideJifenAll() {
		activity_jifen_all.setVisibility(View.GONE);
	}

	public void showJifenAll() {
		activity_jifen_all.setVisibility(View.VISIBLE);
	}

	public void hideMsg() {
		activity_jifen_msg.setVisibility(View.GONE);
	}

	public void showMsg() {
		activity_jifen_msg.setVisibility(View.VISIBLE);
	}

	public void getJson() {

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, GB.jifen_url,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						// The response is parsed as HTML and the body text is taken as the JSON,
						// so any markup around it is dropped. An empty body shows a toast and
						// stops.
						String json = Jsoup
								.parse(responseInfo.result,
										GB.site).select("body")
								.get(0).text();

						if (json == null || json.equals("")) {
							GB.toast("获取登录页地址出错");
							return;
						}

						try {
							JSONObject jobj = new JSONObject(json);

							// getString throws if a key is absent, which the catch below turns
							// into a toast. Each single quote becomes a double quote, so
							// td[class='s'] becomes td[class="s"].
							jjson.collect_rul = jobj
									.getString("collect_rul")
									.replaceAll("'", "\"");

							jjson.total_xpath = jobj
									.getString("total_xpath")
									.replaceAll("'", "\"");

							jjson.tr_xpath = jobj.getString("tr_xpath")
									.replaceAll("'", "\"");

							jjson.event_xpath = jobj
									.getString("event_xpath")
									.replaceAll("'", "\"");

							jjson.score_xpath = jobj
									.getString("score_xpath")
									.replaceAll("'", "\"");

							jjson.time_xpath = jobj
									.getString("time_xpath")
									.replaceAll("'", "\"");

						} catch (JSONException e) {
							GB.toast("解析json出错");
							return;
						}

						// The page load starts only after all six fields are set, because the
						// receiver depends on them.
						doGetItems();

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Only a toast is shown here, and the waiting state set in onResume
						// remains on screen.
						GB.toast("获取登录页地址出错,原因: " + msg);
						return;
					}
				});

	}

	public void doGetItems() {
		// The result arrives asynchronously through the UWV_R2 and UWV_GET_HTML broadcasts handled
		// by JifenReceiver.
		GB.g_webview.loadUrl(jjson.collect_rul.replace(
				"|page|", page + ""));
	}

	public void registerCollectReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserWebView.UWV_R1);
		filter.addAction(UserWebView.UWV_R2);
		filter.addAction(UserWebView.UWV_GET_HTML);
		jifenReceiver = new JifenReceiver();
		registerReceiver(jifenReceiver, filter);
	}

}
