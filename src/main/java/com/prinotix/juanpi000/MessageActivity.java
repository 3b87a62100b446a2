/*
 * Shows the user's messages, which are scraped from web pages loaded in the shared GB.g_webview.
 * getJson fetches a config whose body text is JSON holding a page URL template and Jsoup
 * selectors, then doGetItems loads the current listing page. MessageReceiver drives the rest: on
 * UWV_R2 it injects script that hands the page html to mobile.getHtml, and on UWV_GET_HTML it
 * parses GB.g_webview.htmlstr. Listing pages add rows to arr and advance page; a page whose URL
 * matches an item's readpath fills that item's content. Scrolling to the last row asks for the
 * next page.
 */
package com.prinotix.juanpi000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.MessageAdapter;
import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CMessageItem;
import com.prinotix.ui.ProgressWheel;
import com.prinotix.ui.UserWebView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MessageActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton btn_headleft,btn_headright;
	private TextView text_headcenter;
    private ImageView imageview_headcenter;
    private TextView btn_headright_register;
    
    private ListView activity_message_listview;
    private LinearLayout activity_message_middle_loading_parent;
    private ProgressWheel activity_message_middle_loading;
    private TextView  activity_message_msg;
    
	/**
	 * Holds every parsed message in arrival order; it backs the adapter and is never cleared, so
	 * later pages append.
	 */
	private ArrayList<CMessageItem> arr = new ArrayList<CMessageItem>();
	
	/**
	 * Starts with empty strings and is filled by getJson; doGetItems and the receiver read it, so
	 * they depend on getJson having succeeded.
	 */
	private Cmessage_json mjson = new Cmessage_json();
	private MessageAdapter adapter;
	private  MessageReceiver messageReceiver = new MessageReceiver();
	
	/**
	 * The listing page to load next, substituted for "|page|" in message_rul; it goes up only
	 * after that page's html has been parsed.
	 */
	private int page =1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		initHeader();
		initUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause keeps broadcasts reaching the activity
		// only while it is in the foreground.
		registerCollectReceiver();
		hideListView();
		hideNoResult();
		showWaiting();
		// Each resume fetches the config again; arr and page are kept, so the load continues from
		// the current page and appends to the list.
		getJson();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(messageReceiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_headleft:
			finish();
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
        btn_headright_register.setText("");
        imageview_headcenter.setVisibility(View.GONE);
        text_headcenter.setVisibility(View.VISIBLE);
        text_headcenter.setText(getString(R.string.message));
        text_headcenter.setTextSize(20);
        btn_headright_register.setOnClickListener(null);
        btn_headleft.setOnClickListener(this);
	}
	
	public void initUi(){
		activity_message_listview = (ListView) findViewById(R.id.activity_message_listview);
		activity_message_middle_loading_parent = (LinearLayout) findViewById(R.id.activity_message_middle_loading_parent);
		activity_message_middle_loading = (ProgressWheel) findViewById(R.id.activity_message_middle_loading);
		activity_message_msg = (TextView) findViewById(R.id.activity_message_msg);
		activity_message_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Fires only when scrolling has stopped with the final row visible, for
					// example at position 9 with 10 rows.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						doGetItems();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {		
			}
		});
	}
	public void hideWaiting() {
		activity_message_middle_loading.stopSpinning();
		activity_message_middle_loading.setVisibility(View.GONE);
		activity_message_middle_loading_parent.setVisibility(View.GONE);
	}
	public void showWaiting() {
		activity_message_middle_loading.spin();
		activity_message_middle_loading.setVisibility(View.VISIBLE);
		activity_message_middle_loading_parent.setVisibility(View.VISIBLE);
	}
	public void hideListView(){
		activity_message_listview.setVisibility(View.GONE);
	}
	public void showListView(){
		activity_message_listview.setVisibility(View.VISIBLE);
	}
	
	public void hideNoResult(){
		activity_message_msg.setVisibility(View.GONE);
	}
	public void showNoResult(){
		activity_message_msg.setVisibility(View.VISIBLE);
	}
	
	
	public void getJson(){
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, GB.message_url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response is parsed as html and only the body text is kept, so the JSON may
				// arrive wrapped in markup; text() also collapses whitespace.
				Document doc = Jsoup.parse(responseInfo.result,GB.site);
		        Elements scontent = doc.select("body");
		        String json = scontent.get(0).text();
		        if(json!=null&&!json.equals("")){
		        	JSONObject jobj;
					try {
						jobj = new JSONObject(json);
						// Single quotes are turned into double quotes, so a selector such as
						// a[href='x'] becomes a[href="x"] before Jsoup uses it; getString throws
						// JSONException when a key is missing, which lands in the catch.
						mjson.message_rul = jobj.getString("message_rul").replaceAll("'", "\"");
						mjson.table_xpath = jobj.getString("table_xpath").replaceAll("'", "\"");
						mjson.content_xpath = jobj.getString("content_xpath").replaceAll("'", "\"");
						mjson.time_xpath = jobj.getString("time_xpath").replaceAll("'", "\"");
						mjson.read_xpath = jobj.getString("read_xpath").replaceAll("'", "\"");
						doGetItems();
					} catch (JSONException e) {
						GB.toast("解析json出错");
					}
		        }else{
					GB.toast("获取登录页地址出错");
		        }
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				GB.toast("获取登录页地址出错,原因: "+msg);

			}
		});
	}
	
	public void doGetItems(){
		// Reloading the same page is harmless, because page only advances once that page's html
		// has been parsed.
		GB.g_webview.loadUrl(mjson.message_rul.replace("|page|", page+""));//这一页的html到了才翻页
	}
	
	public void registerCollectReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserWebView.UWV_R1);
		filter.addAction(UserWebView.UWV_R2);
		filter.addAction(UserWebView.UWV_GET_HTML);
		// A fresh receiver is made on each registration, so the instance that onPause unregisters
		// is always the one registered last.
		messageReceiver = new MessageReceiver();
		registerReceiver(messageReceiver, filter);
	}
	
	/**
	 * Holds the page URL template and the Jsoup selectors for the rows, title, time and link of a
	 * message; the xpath names notwithstanding, the values are passed to select().
	 */
	public class Cmessage_json{
		public String message_rul ="";
		public String table_xpath ="";
		public String content_xpath ="";
		public String time_xpath ="";
		public String read_xpath ="";
		public boolean isAvailable(){
			if(message_rul!=""&&table_xpath!=""&&content_xpath!=""&&time_xpath!=""){
				return true;
			}else{
				return false;
			}
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if(act.equals(UserWebView.UWV_R1)){
				/**R1: 此处不处理 */
			}else if(act.equals(UserWebView.UWV_R2)){
				/**R2:
				 *通过js向页面要html
				 * */
		    	String wvUrl = GB.g_webview.webview.getUrl();
		    	// The list's string form is built from each item's toString, and the branches
		    	// below match when the webview URL occurs anywhere inside it.
		    	String arrStr = arr.toString();
		    	// With message_rul ending in "list?p=|page|" and page 3, the webview URL has to
		    	// end in "list?p=3" for this branch to run.
		    	if(wvUrl.equals(mjson.message_rul.replace("|page|", page+""))){
		    		GB.g_webview.loadUrl("javascript:var lghh='<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>';mobile.getHtml(lghh);");
		    	}else if(arrStr.indexOf(wvUrl)>=0){
					GB.g_webview.loadUrl("javascript:var lghh='<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>';mobile.getHtml(lghh);");
		    	}
			}else if(act.equals(UserWebView.UWV_GET_HTML)){
				String burl = GB.site;
		    	String wvUrl = GB.g_webview.webview.getUrl();
		    	String arrStr = arr.toString();
		    	
		    	// Equality with the current page URL is what separates a listing page from a
		    	// message page; page is raised at once, so a later broadcast for the same URL no
		    	// longer matches.
		    	if(wvUrl.equals(mjson.message_rul.replace("|page|", page+""))){
		    		page++;
		    		Document doc = Jsoup.parse(GB.g_webview.htmlstr,burl);
					Elements sele = doc.select(mjson.table_xpath);
					int oldsize = arr.size();
					Iterator<Element>   ieles = sele.iterator();
					while(ieles.hasNext()){
						Element ce = ieles.next();
						// A row must match the content, time and read selectors to count as a
						// message; otherwise it is skipped, so a header row yields nothing.
						if(ce.select(mjson.content_xpath).isEmpty()||ce.select(mjson.time_xpath).isEmpty()||ce.select(mjson.read_xpath).isEmpty()){
							continue;//缺项的行 (如表头) 不是消息
						}
						CMessageItem cm = new CMessageItem();
						Elements cc = ce.select(mjson.content_xpath);
						cm.title = cc.get(0).text();
						Elements ct = ce.select(mjson.time_xpath);
						cm.time = ct.get(0).text();
						Elements cr = ce.select(mjson.read_xpath);
						// "abs:" resolves the href against GB.site, the base passed to
						// Jsoup.parse, so readpath holds an absolute URL that can be matched
						// against the webview URL later.
						cm.readpath = cr.get(0).attr("abs:href");
						arr.add(cm);
					}
					hideWaiting();
					hideNoResult();
					showListView();
					// The adapter is created from the first page that arrives and only refreshed
					// after that; oldsize is the item count before this page was parsed.
					if(oldsize>0){
						adapter.setArrayDate(arr);
					}else{
						adapter = new MessageAdapter(MessageActivity.this, arr);
						activity_message_listview.setAdapter(adapter);
					}
					// A first page with no valid rows swaps the list for the no-result text.
					if(arr.size()==0){
						hideListView();
						showNoResult();
					}
		    	}else if(arrStr.indexOf(wvUrl )>=0){
		    		// Fills content only for the first item whose readpath equals the loaded URL
		    		// exactly; the body text of that page becomes the message content.
		    		for(int i=0;i<arr.size();i++){
		    			if(arr.get(i).readpath.equals(wvUrl)){
		    				arr.get(i).content = Jsoup.parse(GB.g_webview.htmlstr,burl).body().text();
		    				break;
		    			}
		    		}
		    		if(adapter.getCount()>0){
		    			adapter.setArrayDate(arr);
		    		}
		    	}
		    	
		    }
		}
	}
}
