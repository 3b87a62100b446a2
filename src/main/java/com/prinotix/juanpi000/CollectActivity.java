/*
 * Shows the user's collected items in a pull-to-refresh grid by scraping pages loaded into the
 * shared web view GB.g_webview. When the activity resumes with an empty global item list, getJson
 * fetches a config whose body text is JSON holding a page URL template and selector strings.
 * doGetItems then loads a page and advances page. CollectReceiver handles two web view broadcasts:
 * on UWV_R2 it injects script that passes the page HTML to the mobile.getHtml bridge, and on
 * UWV_GET_HTML it hands GB.g_webview.htmlstr to parseJson. parseJson appends items to
 * GB.collectItems, which the back button and pull-down refresh clear.
 */
package com.prinotix.juanpi000;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.CollectAdapter;
import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CItemDetail;
import com.prinotix.ui.ProgressWheel;
import com.prinotix.ui.UserWebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CollectActivity extends BaseActivity implements View.OnClickListener
{
	private PullToRefreshGridView gridview;
	private LinearLayout activity_collect_middle_loading_parent;
	private LinearLayout activity_collect_gridview_parent;
	private LinearLayout activity_collect_no_result_img_parent;
	private ProgressWheel activity_collect_middle_loading;
	
	
	//head
	private ImageButton btn_headleft;
	private ImageButton btn_headright;  
	private TextView  text_headcenter;
	private ImageView imageview_headcenter;
	private TextView btn_headright_register;
	
	
	private CollectReceiver collectReceiver;
	private CollectAdapter adapter;
	/**
	 * Edit-mode flag that doEdit toggles and pushes to the adapter.
	 */
	private boolean isedit;
	/**
	 * Filled by getJson; doGetItems and the receiver read its URL template, and parseJson reads
	 * its selectors.
	 */
	public Ccollect_json cjson = new Ccollect_json();
	/**
	 * Number of the next page to request; doGetItems uses it and then increments it, so after a
	 * request it is one past the page in flight.
	 */
	private int page = 1;
	
	public Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);

		initHeader();
		initUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// A new receiver is registered on every resume and removed in onPause, so broadcasts that
		// arrive while paused are not handled.
		registerCollectReceiver();

		// Loading only when the shared list is empty keeps items that are still held when the user
		// returns, without refetching them.
		if(GB.collectItems.size()==0)
		{
			hideGridView();		
			hideNoResult();
			showWaiting();
			getJson();	
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(collectReceiver);
	}

	

	@Override
	public void onClick(View v)
	{	
		switch (v.getId())
		{
		case R.id.btn_headleft:			
			// Clearing the shared list before leaving makes the next visit fetch from scratch in
			// onResume.
			GB.clearCollectItemsArray();
			finish();
			break;
		case R.id.btn_headright_register:
			doEdit();
			break;
		default:
			break;
		}
	}
	
	public void initHeader()
	{
		btn_headleft = (ImageButton)findViewById(R.id.btn_headleft);
		btn_headright = (ImageButton)findViewById(R.id.btn_headright);  
		text_headcenter = (TextView) findViewById(R.id.text_headcenter);	
		imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);	
		btn_headright_register = (TextView) findViewById(R.id.btn_headright_register);
		imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
		
		
		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);		
		btn_headright.setVisibility(View.GONE);		
		// The edit button stays hidden with no listener until parseJson finds items, which is also
		// the point where the adapter used by doEdit exists.
		btn_headright_register.setVisibility(View.INVISIBLE);	
		btn_headright_register.setText(getString(R.string.edit));
		imageview_headcenter.setVisibility(View.GONE);
		
		text_headcenter.setVisibility(View.VISIBLE);
		text_headcenter.setText(getString(R.string.mycollect));	
		text_headcenter.setTextSize(20);
		
		btn_headright_register.setOnClickListener(null);
		btn_headleft.setOnClickListener(this);
	}

	public void initUi()
	{
		gridview = (PullToRefreshGridView)findViewById(R.id.activity_collect_gridview);
		activity_collect_gridview_parent = (LinearLayout)findViewById(R.id.activity_collect_gridview_parent);
		activity_collect_middle_loading_parent = (LinearLayout)findViewById(R.id.activity_collect_middle_loading_parent);
		activity_collect_no_result_img_parent = (LinearLayout)findViewById(R.id.activity_collect_no_result_img_parent);
		activity_collect_middle_loading = (ProgressWheel)findViewById(R.id.activity_collect_middle_loading);

		// Pulling down restarts from page 1, and pulling up appends the next page.
		gridview.setMode(PullToRefreshBase.Mode.BOTH);
		gridview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>()
			{
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView)
				{
					// Clearing first makes parseJson see an empty list and build a fresh adapter.
					GB.clearCollectItemsArray();
					page = 1;
					doGetItems();
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView)
				{
					doGetItems();
				}
			});		
	}
	public void doEdit()
	{
		String edittext =  btn_headright_register.getText().toString();
		// The toggle is driven by the button label. If the label is neither string, such as the
		// empty text set by showNoResult, isedit keeps its old value, which is still passed to the
		// adapter.
		if(edittext.equals(getString(R.string.edit)))
		{
			btn_headright_register.setText(getString(R.string.finish));
			isedit = true;
		}
		else if(edittext.equals(getString(R.string.finish)))
		{
			btn_headright_register.setText(getString(R.string.edit));
			isedit = false;
		}
		adapter.setIsEdit(isedit);
	}

	//广播接收器
	
	
	public void registerCollectReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(UserWebView.UWV_R1);
		filter.addAction(UserWebView.UWV_R2);
		filter.addAction(UserWebView.UWV_GET_HTML);

		collectReceiver = new CollectReceiver();
		registerReceiver(collectReceiver, filter);
	}
	

	public class CollectReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String act = intent.getAction();
			if (act.equals(UserWebView.UWV_R1))
			{

			}
			else if (act.equals(UserWebView.UWV_R2))
			{			
				// page was already advanced after the request, so the page in flight is page-1.
				// For example, loading page 1 leaves page at 2, and p becomes 1.
				int p = page-1;
				// Only the completed load of the expected collect page triggers HTML extraction;
				// other URLs loaded in the shared web view are ignored.
				if(GB.g_webview.webview.getUrl().equals(cjson.collect_rul.replace("|page|", p+"")))
				{
					//在读取完成后
					GB.g_webview.loadUrl("javascript:var lghh='<html>'+"
							+ "document.getElementsByTagName('html')[0].innerHTML+'</html>';"
							+ "mobile.getHtml(lghh);");					
				}
				
				
			}
			else if (act.equals(UserWebView.UWV_GET_HTML))
			{
				parseJson(GB.g_webview.htmlstr);		
			}
		}
	}
	public void getJson()
	{
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, GB.collect_url, new RequestCallBack<String>()
			{
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo)
				{
					// The response is parsed as HTML with GB.site as the base URI, and the text of
					// its body is treated as the JSON config.
					String json = Jsoup.parse(responseInfo.result, GB.site).select("body").get(0).text();
					if(json!=null && !json.equals(""))
					{
						try
						{
							JSONObject jobj = new JSONObject(json);
							
							// Each field has its single quotes turned into double quotes, so a
							// selector such as a['x'] becomes a["x"].
							cjson.collect_rul = jobj.getString("collect_rul").replaceAll("'","\"");
							cjson.xpath = jobj.getString("xpath").replaceAll("'","\"");
							cjson.img_xpath= jobj.getString("img_xpath").replaceAll("'","\"");
							cjson.title_xpath= jobj.getString("title_xpath").replaceAll("'","\"");
							cjson.price_xpath= jobj.getString("price_xpath").replaceAll("'","\"");
							cjson.discount_xpath= jobj.getString("discount_xpath").replaceAll("'","\"");
							cjson.tbtm_xpath= jobj.getString("tbtm_xpath").replaceAll("'","\"");	
							cjson.link_xpath= jobj.getString("link_xpath").replaceAll("'","\"");	
							cjson.unlike_link= jobj.getString("unlike_link").replaceAll("'","\"");	
							// The config key iid_xpath supplies the pid selector.
							cjson.pid_xpath= jobj.getString("iid_xpath").replaceAll("'","\"");		
							
							// Starts the web view chain; the load continues in CollectReceiver and
							// ends in parseJson.
							doGetItems();
							
						}
						catch (JSONException e)
						{	
							// The error paths only show a toast, so the spinner started in
							// onResume keeps spinning and the grid stays hidden.
							GB.toast("解析json出错");
						}
					}
					else
					{
						GB.toast("获取登录页地址出错");
					}
				}

				@Override
				public void onFailure(HttpException error, String msg)
				{
					GB.toast("获取登录页地址出错,原因: " + msg);
				}
			});
	}
	public void doGetItems()
	{
		// The |page| token in the template is replaced with the page number; with page 3, a
		// template ending in p=|page| gives p=3.
		GB.g_webview.loadUrl(cjson.collect_rul.replace("|page|", page+""));
		page++;
	}
	public void parseJson(String htmlstr)
	{
		try
		{
			Document doc = Jsoup.parse(htmlstr, GB.site);
			Elements es = doc.select(cjson.xpath);
			// The size is taken before appending, so 0 marks the first batch after a clear and
			// anything larger marks a later page.
			int osize = GB.collectItems.size();
			if(es.size()>0)
			{
				for (Element ele:es)
				{
					CItemDetail item = new CItemDetail();
					// The image URL is read from the d-src attribute, the link is resolved to an
					// absolute URL against GB.site, and the pid is read from data-pid.
					item.img=ele.select(cjson.img_xpath).attr("d-src");
					item.title=ele.select(cjson.title_xpath).text();
					item.price=ele.select(cjson.price_xpath).text();
					item.discount=ele.select(cjson.discount_xpath).text();
					item.tbtm=ele.select(cjson.tbtm_xpath).text();
					item.link = ele.select(cjson.link_xpath).attr("abs:href");
					item.pid=ele.select(cjson.pid_xpath).attr("data-pid");

					GB.collectItems.add(item);
				}
			}
			else
			{
				// An empty result on an empty list shows the no-result view and returns early,
				// skipping showGridView below. An empty later page falls through with the list
				// unchanged.
				if(osize==0)
				{		
					GB.clearCollectItemsArray();
					gridview.onRefreshComplete();
					hideWaiting();
					hideGridView();
					showNoResult();
					return;
				}
			}
			
			if(osize==0)
			{
				adapter = new CollectAdapter(this, GB.collectItems);
				gridview.setAdapter(adapter);	
			}
			else
			{
				// Later pages reuse the existing adapter and hand it the grown shared list.
				adapter.setDate(GB.collectItems);		
			}
			if(GB.collectItems.size()>0)
			{
				// Re-enabling the button also resets its label to edit, although isedit keeps its
				// current value.
				btn_headright_register.setVisibility(View.VISIBLE);
				btn_headright_register.setOnClickListener(this);
				btn_headright_register.setText(getString(R.string.edit));
			}
			else
			{
				btn_headright_register.setVisibility(View.INVISIBLE);
				btn_headright_register.setOnClickListener(null);
				btn_headright_register.setText("");
			}
			
			gridview.onRefreshComplete();
		}
		catch (Exception e)
		{			
			// Any exception, such as a bad selector or a missing adapter, still ends the pull
			// indicator, and the code below then shows the grid.
			gridview.onRefreshComplete();
		}
		hideWaiting();
		showGridView();
	}
	

	public class Ccollect_json
	{		
		public String collect_rul="";
		public String xpath="";
		public String img_xpath="";
		public String title_xpath="";	
		public String price_xpath="";
		public String discount_xpath="";
		public String tbtm_xpath="";	
		public String link_xpath="";
		public String unlike_link="";		
		public String pid_xpath="";
		
		/**
		 * Returns true only when all ten config fields are non-empty.
		 */
		public boolean isAvailable()
		{
			return !collect_rul.equals("") 
					&&  !xpath.equals("") 
					&&!img_xpath.equals("")
					&&!title_xpath.equals("")
					&&!price_xpath.equals("")					
					&&!discount_xpath.equals("")
					&&!tbtm_xpath.equals("")
					&&!link_xpath.equals("")
					&&!pid_xpath.equals("")					
					&&!unlike_link.equals("");
		}
	}
	
	public void hideWaiting()
	{	
		activity_collect_middle_loading.stopSpinning();
		activity_collect_middle_loading.setVisibility(View.GONE);
		activity_collect_middle_loading_parent.setVisibility(View.GONE);
	}
	public void showWaiting()
	{
		activity_collect_middle_loading.spin();
		activity_collect_middle_loading.setVisibility(View.VISIBLE);
		activity_collect_middle_loading_parent.setVisibility(View.VISIBLE);
	}
	public void hideGridView()
	{
		activity_collect_gridview_parent.setVisibility(View.GONE);
	}
	public void showGridView()
	{
		activity_collect_gridview_parent.setVisibility(View.VISIBLE);
	}
	public void hideNoResult()
	{
		activity_collect_no_result_img_parent.setVisibility(View.GONE);		
	}
	public void showNoResult()
	{
		activity_collect_no_result_img_parent.setVisibility(View.VISIBLE);
		// Clearing the label and listener keeps the edit toggle from acting when there are no
		// items.
		btn_headright_register.setText("");
		btn_headright_register.setOnClickListener(null);
	}
}
