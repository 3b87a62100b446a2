/*
 * Runs a product keyword search screen. It switches between a history list, a loading wheel, a
 * result grid and a no-result image by changing the visibility of their parent layouts. On a
 * search, doSearch URL-encodes the keyword through JsEvaluator, getJson fills sjson once with
 * scraping selectors, getDate1 requests the numbered result page, and parseJson turns the matched
 * HTML elements into CItemDetail entries appended to GB.searchItems. The keyword, the page counter
 * and GB.searchItems carry state across calls: page 1 with an empty list starts a fresh result
 * set, and each page that loads moves page forward for the next pull-up.
 */
package com.prinotix.juanpi000;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evgenii.jsevaluator.JsEvaluator;
import com.evgenii.jsevaluator.interfaces.JsCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.SearchHistoryAdapter;
import com.prinotix.adapter.SearchResultAdapter;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CItemDetail;
import com.prinotix.table.SearchHistoryKeyWords;
import com.prinotix.ui.ProgressWheel;

import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends Activity implements OnClickListener {

	public TextView search_header_notic;
	public EditText search_header_key_word;
	public ImageButton search_header_cancel;

	public Button search_header_search_btn;

	public View header;
	public View footer; 
	public SearchHistoryAdapter history_adapter; 
	public ListView history_listview;

	public FrameLayout activity_search_result_all;
	public LinearLayout activity_search_middle_loading_parent;
	public LinearLayout activity_search_history_listview_parent;
	public LinearLayout activity_search_gridview_parent;
	public LinearLayout activity_search_no_result_img_parent;
	public ProgressWheel activity_search_middle_loading;
	public PullToRefreshGridView activity_search_gridview;
	public SearchResultAdapter result_adapter;     

	public static final int REFRESH_ACTION_PULL_DOWN_TO_REFRESH = 0X01;
	public static final int REFRESH_ACTION_PULL_UP_TO_REFRESH = 0X02;
	/**
	 * Set by the pull listeners to record which gesture started the latest load; -1 until the
	 * first pull.
	 */
	private int refresh_state = -1;

	/**
	 * Last searched keyword. The text watcher blanks it on every edit, so the next search press
	 * treats the field text as a new query.
	 */
	private String keyword; 
	/**
	 * Result page number put into the search URL. It is reset to 1 on a new query, on cancel and
	 * on pull-down, and increased in getDate1 after each page loads.
	 */
	public int page = 1;

	/**
	 * Holds empty strings until getJson fills it from the GB.search_json response.
	 */
	private Csearch_json sjson = new Csearch_json(); 
	
	public Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initUi();
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		GB.tencentMtaBegin(this);
	}

	@Override
	protected void onPause() {
		super.onPause(); 
		GB.tencentMtaEnd(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// The cancel icon clears the text and returns to the history list. Page and results
			// are reset, so the next search starts again from page 1.
			case R.id.search_header_cancel:
				Resources rs = GB.cx.getResources();
				search_header_cancel.setVisibility(View.GONE);
				search_header_key_word.setText("");
				// With the cancel label, the next press of this button finishes the activity
				// instead of searching.
				search_header_search_btn.setText(rs.getString(R.string.cancel));
				hideGridView();
				hideWaiting();
				hideNoResult();
				showListView();
				changeHeader(false);
				GB.clearSearchItemsArray();
				page = 1;
				break;
			// Tapping the field brings the history back in place of any result grid or no-result
			// image.
			case R.id.search_header_key_word:
				hideGridView();
				hideNoResult();
				hideWaiting();
				showListView();
				break;
			case R.id.search_header_search_btn:
				Button tv = (Button) v;
				Resources rs1 = GB.cx.getResources();
				//收起键盘
				hideJianPan(v);
				// The button's label decides its role: the search label runs a query, and any
				// other label closes the screen.
				if(tv.getText().equals(rs1.getString(R.string.search))){
					String s = search_header_key_word.getText().toString().trim();
					// Empty or whitespace-only input is ignored, and the button keeps its search
					// label.
					if(!s.equals("")){ 
						//插入历史记录 
						try {
							List<SearchHistoryKeyWords> items = GB.db.findAll(Selector.from(SearchHistoryKeyWords.class).where(WhereBuilder.b("keyword", "=", s)));
							// A row is saved only when no row already has exactly this keyword, so
							// the history holds no duplicates. A DbException skips the save, but
							// the search still runs.
							if(items.size() == 0){
								SearchHistoryKeyWords kw = new SearchHistoryKeyWords();
								kw.setKeyWord(s);
								GB.db.save(kw);
							} 
						} catch (DbException e) {
						}
						tv.setText(rs1.getString(R.string.cancel));
						// Edits blank keyword, so a query typed after an earlier search differs
						// here and restarts at page 1 with an empty list.
						if(!keyword.equals(s)){
							page = 1;
							GB.clearSearchItemsArray();
						}
						keyword = s;
						// A button search hides the old grid and shows the centre wheel.
						doSearch(keyword,true,true);
					} 
				}else{//取消
					this.finish();
				}
				break;
		} 
	}

	public void initUi(){
		//初始化view  
		search_header_notic = (TextView)findViewById(R.id.search_header_notic);
		search_header_key_word = (EditText)findViewById(R.id.search_header_key_word);
		search_header_cancel = (ImageButton)findViewById(R.id.search_header_cancel); 
		search_header_search_btn = (Button)findViewById(R.id.search_header_search_btn);
		history_listview = (ListView)findViewById(R.id.activity_search_history_listview);
		activity_search_result_all = (FrameLayout)findViewById(R.id.activity_search_result_all);
		activity_search_middle_loading_parent = (LinearLayout)findViewById(R.id.activity_search_middle_loading_parent);
		activity_search_history_listview_parent = (LinearLayout)findViewById(R.id.activity_search_history_listview_parent);
		activity_search_gridview_parent = (LinearLayout)findViewById(R.id.activity_search_gridview_parent);
		activity_search_no_result_img_parent = (LinearLayout)findViewById(R.id.activity_search_no_result_img_parent);
		activity_search_gridview = (PullToRefreshGridView)findViewById(R.id.activity_search_gridview);
		activity_search_middle_loading = (ProgressWheel)findViewById(R.id.activity_search_middle_loading);

		//注册事件
		search_header_search_btn.setOnClickListener(this);
		search_header_cancel.setOnClickListener(this);
		search_header_key_word.setOnClickListener(this);
		//键盘变化监听
		search_header_key_word.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Forces the next search press to count as a new query (see onClick).
				keyword = "";
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@SuppressLint("ResourceAsColor")
			@Override
			public void afterTextChanged(Editable s) {
				// Non-empty text shows the cancel icon and the search label. Empty text brings
				// back the prompt and the cancel label.
				changeHeader(s.length() > 0);
			}
		});
		
		//持续监听footer和header
		history_listview.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				//检测是否有历史记录
				if(history_adapter.arr.size() == 0){
					header.setVisibility(View.GONE);
					footer.setVisibility(View.GONE); 
				}else{
					header.setVisibility(View.VISIBLE);
					footer.setVisibility(View.VISIBLE); 
				} 
			}
		}); 
		

		//初始化headerAndfooter
		addHeaderAndFooter();
		
		//初始化历史记录
		history_adapter = new SearchHistoryAdapter(this);
		history_listview.setAdapter(history_adapter);
		  
	
		// Mode.BOTH turns on both pull-down and pull-up.
		activity_search_gridview.setMode(Mode.BOTH);
		activity_search_gridview.setOnRefreshListener(new OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-down drops the loaded items and reloads from page 1. The grid stays visible
				// and no centre wheel is shown.
				refresh_state = REFRESH_ACTION_PULL_DOWN_TO_REFRESH; 
				GB.clearSearchItemsArray();
				page = 1;
				doSearch(keyword,false,false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-up keeps the items and requests the current page value, which getDate1
				// already moved past the last page that loaded.
				refresh_state = REFRESH_ACTION_PULL_UP_TO_REFRESH; 
				doSearch(keyword,false,false);
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	public void changeHeader(boolean b){
		Resources rs = GB.cx.getResources();
		if(b){
			search_header_notic.setText("");
			search_header_cancel.setVisibility(View.VISIBLE);
			search_header_search_btn.setText(rs.getString(R.string.search));
			//选择性更新 
			history_adapter.setExceptive(search_header_key_word.getText().toString()); 
		}else{
			search_header_notic.setText(rs.getString(R.string.search_goods));
			search_header_cancel.setVisibility(View.GONE);
			search_header_search_btn.setText(rs.getString(R.string.cancel));
			history_adapter.setExceptive("");
		}
	}
	
	/**
	 * 登主动关闭键盘
	 * @param v
	 */
	public void hideJianPan(View v){
		InputMethodManager imm = (InputMethodManager)
		getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * The flags tell a fresh search (true, true: hide the grid and show the wheel) from a pull
	 * refresh (false, false: the grid stays and the pull indicator shows progress). The history
	 * list and the no-result image are hidden in both cases.
	 */
	public void doSearch(String s,boolean ishidegridview,boolean isshowwaiting){
		hideListView();
		hideNoResult();
		if(ishidegridview) hideGridView();
		if(isshowwaiting) showWaiting();

		JsEvaluator jsEvaluator = new JsEvaluator(this); 

		// Backslashes are doubled and quotes removed so the keyword fits inside the single-quoted
		// JS literal. For example, a'b"c becomes encodeURIComponent('abc');
		String js = "encodeURIComponent('"+s.replace("\\", "\\\\").replace("'", "").replace("\"", "")+"');";
		//转化关键词
		jsEvaluator.evaluate(js, new JsCallback() {

			@Override
			public void onResult(final String result) {
				// get json ,get date , show grid view
				getJson(result); 
			}
		}); 
	}

	public void addHeaderAndFooter(){
		LayoutInflater layoutInflater = (LayoutInflater)GB.cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header starts hidden and the footer visible; the layout listener corrects both once
		// the adapter exists.
		header = layoutInflater.inflate(R.layout.search_history_key_words_header, null); 
		history_listview.addHeaderView(header); 
		header.setVisibility(View.GONE);
		footer = layoutInflater.inflate(R.layout.search_history_key_words_footer, null);
		footer.findViewById(R.id.search_history_clear_all).setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				//清除数据库全部 
				history_adapter.arr.clear();
				history_adapter.notifyDataSetChanged();
				try {
					GB.db.deleteAll(SearchHistoryKeyWords.class);
				} catch (DbException e) {
				}
			}
		});
		history_listview.addFooterView(footer);
		footer.setVisibility(View.VISIBLE);
	}

	public void getJson(final String keyword){
		//开始搜索
		//获取json
		if(!sjson.isAvailable()){//获取json
			HttpUtils http = new HttpUtils(1000 * 300,GB.user_agent);
			http.send(HttpRequest.HttpMethod.GET, GB.search_json,new RequestCallBack<String>(){

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) { 
					// The response is parsed as HTML, and its body text is read as the JSON, so
					// JSON served inside an HTML page still parses.
					String json = Jsoup.parse(responseInfo.result).select("body").get(0).text();
					if(json != null && !json.equals("")){ 
						try {
							JSONObject jobj = new JSONObject(json);
							sjson.search_rul = jobj.getString("search_rul");
							// Single quotes in the selectors become double quotes, e.g.
							// a[href='x'] becomes a[href="x"].
							sjson.xpath = jobj.getString("xpath").replace("'", "\"");
							sjson.img_xpath = jobj.getString("img_xpath").replace("'", "\"");
							sjson.title_xpath = jobj.getString("title_xpath").replace("'", "\"");
							sjson.price_xpath = jobj.getString("price_xpath").replace("'", "\"");
							sjson.discount_xpath = jobj.getString("discount_xpath").replace("'", "\""); 
							sjson.tbtm_xpath = jobj.getString("tbtm_xpath").replace("'", "\""); 
							sjson.link_xpath = jobj.getString("link_xpath").replace("'", "\""); 
							sjson.jump_url = jobj.getString("jump_url").replace("'", "\""); 
							sjson.iid_xpath = jobj.getString("iid_xpath").replace("'", "\"");
							getDate1(keyword);//获取json之后
						} catch (Exception e) { 
							hideWaiting();
							showNoResult();
						}
					}else{
						hideWaiting();
						showNoResult();
					} 
				}
				@Override
				public void onFailure(HttpException error, String msg) { 
					hideWaiting();
					showNoResult();
				}});
		}else{
			getDate1(keyword);
		}
	}

	public void getDate1(final String keyword){

		HttpUtils http = new HttpUtils(1000 * 300,GB.user_agent);
		// Placeholders are filled textually. For example, a search_rul of
		// "...?q=|keyword|&p=|page|" with page 2 and keyword shoe requests "...?q=shoe&p=2".
		http.send(HttpRequest.HttpMethod.GET,sjson.search_rul.replace("|page|", page+"").replace("|keyword|", keyword),new RequestCallBack<String>(){
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) { 
				// page advances only on success, so a failed request leaves the same page for the
				// next pull-up.
				page ++;
				parseJson(responseInfo.result);
			}
			@Override
			public void onFailure(HttpException error, String msg) {  
				activity_search_gridview.onRefreshComplete();
				hideWaiting();
				// On failure, existing results stay on screen; the no-result image appears only
				// when nothing has been loaded.
				if(GB.searchItems.size() == 0){
					hideGridView();
					showNoResult();
				}
			}
		});

	}

	public void parseJson(final String htmlstr){
		try{
			// GB.site is the base URI that lets "abs:href" below turn relative links into absolute
			// ones.
			Document doc = Jsoup.parse(htmlstr,GB.site);
			Elements es =  doc.select(sjson.xpath);
			// Count before this page. Zero marks a first page, which needs a new adapter;
			// otherwise items are appended.
			int osize = GB.searchItems.size();
			if(es.size() > 0){
				for (Element ele : es) {
					//create object
					CItemDetail item = new CItemDetail();
					//set date
					item.img = ele.select(sjson.img_xpath).attr("d-src");
					item.title = ele.select(sjson.title_xpath).text();
					item.price = ele.select(sjson.price_xpath).text();
					item.discount = ele.select(sjson.discount_xpath).text(); 
					item.tbtm = ele.select(sjson.tbtm_xpath).text(); 
					
					try {
						// The href of the first match, made absolute; the catch covers a selector
						// with no match.
						item.link = ele.select(sjson.link_xpath).get(0).attr("abs:href");
					} catch (Exception e) {
						item.iid = "";
					}  
					// Fallback link: the element's data-itemid replaces |iid| in jump_url. For
					// example, ".../item?id=|iid|" with data-itemid 42 gives ".../item?id=42".
					if(item.link==null || item.link.equals("")){
						String iid = ele.select(sjson.link_xpath).attr("data-itemid");
						item.link = sjson.jump_url.replace("|iid|", iid);
					}
					try {
						// iid comes from data-pid on the first match, or is empty when nothing
						// matches.
						item.iid = ele.select(sjson.iid_xpath).get(0).attr("data-pid");
					} catch (Exception e) {
						item.iid = "";
					} 

					//add into arr
					GB.searchItems.add(item);
				}
			}else{
				// An empty page after earlier pages shows no no-result image; control falls
				// through and the grid keeps its items.
				if(osize == 0){
					//没有数据
					GB.clearSearchItemsArray();
					activity_search_gridview.onRefreshComplete();
					hideWaiting();
					hideGridView();
					showNoResult();
					return;
				}	
			}	


			// The first page creates the adapter; later pages pass the grown list to setDate.
			if(osize == 0){ 
				//界面初始化
				result_adapter = new SearchResultAdapter(SearchActivity.this,GB.searchItems);
				activity_search_gridview.setAdapter(result_adapter); 
			}else{
				//界面更新
				result_adapter.setDate(GB.searchItems);
			} 
			
			activity_search_gridview.onRefreshComplete();
			
		}catch(Exception e){
			activity_search_gridview.onRefreshComplete();
		}
		hideWaiting();
		showGridView();
	}

	public void hideWaiting(){
		activity_search_middle_loading.stopSpinning();
		activity_search_middle_loading.setVisibility(View.GONE);
		activity_search_middle_loading_parent.setVisibility(View.GONE);
	}

	public void showWaiting(){
		activity_search_middle_loading.spin();
		activity_search_middle_loading.setVisibility(View.VISIBLE);
		activity_search_middle_loading_parent.setVisibility(View.VISIBLE);
	}

	public void hideGridView(){
		activity_search_gridview_parent.setVisibility(View.GONE);
	}

	public void showGridView(){
		activity_search_gridview_parent.setVisibility(View.VISIBLE);
	}

	public void hideListView(){
		activity_search_history_listview_parent.setVisibility(View.GONE);
	}

	public void showListView(){
		activity_search_history_listview_parent.setVisibility(View.VISIBLE);
	}

	public void hideNoResult(){
		activity_search_no_result_img_parent.setVisibility(View.GONE);
	}

	public void showNoResult(){
		activity_search_no_result_img_parent.setVisibility(View.VISIBLE);
	}

	public class Csearch_json{
		public String search_rul= "";
		public String xpath= "";
		public String img_xpath= "";
		public String title_xpath= "";
		public String price_xpath= "";
		public String discount_xpath= "";
		public String tbtm_xpath= "";
		public String link_xpath= "";
		public String jump_url= "";
		public String iid_xpath= "";
		@SuppressLint("NewApi") 
		public boolean isAvailable(){
			// Ready only when all ten fields are non-empty.
			return !search_rul.isEmpty() && !xpath.isEmpty() && !img_xpath.isEmpty() && !title_xpath.isEmpty() && !price_xpath.isEmpty() && !discount_xpath.isEmpty() && !tbtm_xpath.isEmpty() && !link_xpath.isEmpty() && !jump_url.isEmpty() && !iid_xpath.isEmpty();
		}
	}
}
