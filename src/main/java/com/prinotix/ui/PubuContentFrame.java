/*
 * Shows one tab of a two-column staggered grid of scraped items, with swipe-down refresh and
 * loading of further pages when the list reaches its bottom. Items and the per-tab page number
 * live in the host activity (subCategoryItems and subCategoryPage, indexed by titleNum), so this
 * fragment keeps only the adapter and views. onResume shows cached items or fetches page 1.
 * parseJson appends a fetched page through activity.convertDateForItem, and parseJson1 replaces
 * the tab's items after a refresh. The string list supplies the URL template at index 2 and the
 * item selector at index 3, and is also handed whole to GB.getPubuItem.
 */
package com.prinotix.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.Dynamic2Adapter;
import com.prinotix.base.PubuFragmentBaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.OnRcvScrollListener;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PubuContentFrame extends Fragment {
	public static final int REFRESH_ACTION_PULL_DOWN_TO_REFRESH = 1;
	public static final int REFRESH_ACTION_PULL_UP_TO_REFRESH = 2;
	
 	
	public RecyclerView refresh_listview;
	public ProgressWheel pw;
	public ArrayList<String> array;
	private View mListViewFooter;
	
	public int refresh_state = 0;// 1 表示下拉刷新，2表示上拉刷新
	/**
	 * Index of this tab into the activity's per-tab lists and page array.
	 */
	public int titleNum = 0;
	public Dynamic2Adapter adapter = null;
	
	public boolean isScrolling = false;
	
	public Handler handler = new Handler();
	
	public int scrollPos = 0;
	public int scrollTop = 0;
	 
	public SwipeRefreshLayout refresh_layout;
	
	public PubuFragmentBaseActivity activity; 
	
	public CFlowAD ad = null;
	
	public PubuContentFrame() {// 系统重建时用
	}
	
	/**
	 * The activity stored here is replaced in onCreate by getActivity(), so the activity the
	 * fragment is attached to is the one used.
	 */
	public PubuContentFrame(PubuFragmentBaseActivity pba) {
		activity = pba;
	}
	
	public static PubuContentFrame newInstance(ArrayList<String> object,
			int titleNum,PubuFragmentBaseActivity pba) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("arraylist", object);
		// The key "titlenume" must match the one read in onCreate.
		bundle.putInt("titlenume", titleNum);

		PubuContentFrame contentFragment = new PubuContentFrame(pba);
		contentFragment.setArguments(bundle);
		return contentFragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be a PubuFragmentBaseActivity, since every data
		// method below reads its lists.
		activity = (PubuFragmentBaseActivity) getActivity();
		Bundle bundle = getArguments();

		if (bundle != null) {
			array = bundle.getStringArrayList("arraylist");
			titleNum = bundle.getInt("titlenume");
		}	
	}
 
	public void onResume() {
		super.onResume();   	
		// Runs on every resume, so returning to the tab reuses cached items rather than refetching
		// when some exist.
		getDate1(titleNum);
	}
	
	@Override
	public void onPause() { 
		super.onPause();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pubu_view, null);
		pw = (ProgressWheel) view.findViewById(R.id.middle_loading);
		refresh_listview =(RecyclerView) view.findViewById(R.id.pubu_view_recyclerview);
		refresh_layout=(SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
		mListViewFooter = view.findViewById(R.id.recycler_footer_view);
		
		refresh_listview.setHasFixedSize(false);
		
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        refresh_listview.setLayoutManager(staggeredGridLayoutManager);
        
        refresh_layout.setColorSchemeColors(Color.parseColor("#f8285c"));  
        
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Skipped while a bottom load is running. The spinner is still stopped so the
            	// gesture does not hang.
            	if(!isButtomRefresh){
            		String url="";
            		
            		HttpUtils http = new HttpUtils(300000,GB.user_agent);	
            		// A refresh always asks for page 1 and hands the result to parseJson1, which
            		// replaces the items rather than appending them.
            		url=array.get(2).replace("|page|", "1");
            	
            		http.send(HttpRequest.HttpMethod.GET,url,new RequestCallBack<String>() {
            			@Override
            			public void onSuccess(ResponseInfo<String> responseInfo) {
            				parseJson1(responseInfo.result);
           
            				refresh_layout.setRefreshing(false); 
            			}

            			@Override
            			public void onFailure(HttpException error, String msg) {
            				hideWaiting();
            				
            				GB.toast("网络错误 2");
            				
            				refresh_layout.setRefreshing(false);
            			}
            		});
            	} else {
            		refresh_layout.setRefreshing(false);
                }
            }
        });
        
        refresh_listview.setOnScrollListener(new OnRcvScrollListener(){  
            
            @Override  
            public void onBottom() {  
                super.onBottom();  
                // isButtomRefresh is set before the request and cleared in both callbacks.
                // Repeated bottom events during one load therefore start no second request, and
                // none starts while a swipe refresh is showing.
                if(!isButtomRefresh && !refresh_layout.isRefreshing()){
                	isButtomRefresh=true;
                	String url="";

                	HttpUtils http = new HttpUtils(300000,GB.user_agent);	
                	// Uses the page number stored in the activity for this tab; this method does
                	// not change it.
                	url=array.get(2).replace("|page|", activity.subCategoryPage[titleNum]+"");
                	
                	http.send(HttpRequest.HttpMethod.GET, url,
                			new RequestCallBack<String>() {

                		@Override
                		public void onSuccess(ResponseInfo<String> responseInfo) {
                			parseJson(responseInfo.result);

                    		isButtomRefresh=false;
                    		mListViewFooter.setVisibility(View.GONE);
                		}

                		@Override
                		public void onFailure(HttpException error, String msg) {
                			hideWaiting();
                			GB.toast("网络错误 2");
                			
                    		isButtomRefresh=false;
                		}

                	});  
                }
                
            }  
       
        });
        
		// Shows the wheel only when the activity has no lists yet. getDate1 then returns early
		// until they exist.
		if(activity.subCategoryItems==null || 
				activity.subCategoryItems.size()==0 ){
			showWaiting();
		}
		
		return view;
	}
	
	private boolean isButtomRefresh=false;
	
	public void initAll() {
	}
		
	public void getDate1(int titleNum){ 	
		// Without the activity's lists there is nothing to index by titleNum, so no request is
		// made.
		if(activity.subCategoryItems==null || 
				activity.subCategoryItems.size()==0 ){
			return;
		}
		
		// A tab that already has items reuses them, creating the adapter only if the RecyclerView
		// has none. An empty tab restarts at page 1 and fetches it.
		if(activity.subCategoryItems.get(titleNum).size()>0){
			if(refresh_listview.getAdapter()==null)
				setAdapterForListView();
			else{
				adapter.setItems(activity.subCategoryItems.get(titleNum));
			}
		} else {		
			showWaiting();
			activity.subCategoryPage[titleNum]=1;
			
			HttpUtils http = new HttpUtils(300000,GB.user_agent);	
			http.send(HttpRequest.HttpMethod.GET, array.get(2).replace("|page|", activity.subCategoryPage[titleNum]+""),
					new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					parseJson(responseInfo.result);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					hideWaiting();
					GB.toast("网络错误 1");
				}
			});
			
		} 
	}
	
	public void getDate2(){ 	
		HttpUtils http = new HttpUtils(300000,GB.user_agent);	
		http.send(HttpRequest.HttpMethod.GET, array.get(2).replace("|page|", activity.subCategoryPage[titleNum]+""),
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				parseJson(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				hideWaiting();
				GB.toast("网络错误 2");
			}
		});
	}
	
	public void parseJson(String htmlstr) {
		try{ 
			Document doc=Jsoup.parse(htmlstr, GB.site);
			Elements es=doc.select(array.get(3));
	
			int osize=activity.subCategoryItems.get(titleNum).size();
			
			// More than one match is required, so a page with a single match adds nothing.
			if(es.size()>1){ 
				activity.convertDateForItem(GB.getPubuItem(es,array),titleNum);
			}
	
			// osize is read before the new page is converted. A tab that was not empty updates the
			// existing adapter, and an empty one gets a new adapter.
			if(osize>0) {
				adapter.setItems(activity.subCategoryItems.get(titleNum));
				refresh_listview.getAdapter().notifyItemRangeChanged(0, activity.subCategoryItems.get(titleNum).size()-1);
				refresh_listview.requestLayout();
			} else {  
				setAdapterForListView();
			}
		} catch (Exception e) {
			GB.toast("数据解析错误");
		}
		
		// Placed after the try block, so the wheel stops on both success and parse failure.
		hideWaiting();
	}
	 	
	public void parseJson1(String htmlstr){ 
		try {
			Document doc=Jsoup.parse(htmlstr, GB.site);
			Elements es=doc.select(array.get(3));
	     
			// The tab is cleared only when the refreshed page has at least one match, so an empty
			// or failed parse leaves the old items in place.
			if(es.size()>= 1){
				activity.clearOneArray(titleNum);
				if(adapter!=null)
					adapter.clearDate();
				
				activity.convertDateForItem(GB.getPubuItem(es,array),titleNum);
			} 
			 
		} catch (Exception e) {
			GB.toast("数据解析错误");
		}
		
		if(adapter==null)// 第一页还没有加载完
			setAdapterForListView();
		else
			adapter.setItems(activity.subCategoryItems.get(titleNum)); 
	}
	
	public void setAdapterForListView(){	 
		adapter = null;

		adapter =new Dynamic2Adapter(this,activity,titleNum);
        adapter.setOnItemClickListener(new Dynamic2Adapter.OnRecyclerViewItemClickListener() {
                @Override  
                public void onClick(View view,ArrayList<String> doc) {
                	// The clicked item's fields are used by position: 0 is the image URL, 1 the
                	// title and 2 the link. A null or blank link shows a toast and opens nothing.
                	if(doc.get(2)==null||doc.get(2).trim().isEmpty()){
                		GB.toast("这个链接似乎打不开哦!!!~~~");
                    	return;
                	}
                	
                	Intent intent = new Intent();

                	intent.putExtra("url",doc.get(2).trim());
                	intent.putExtra("title",doc.get(1).trim());
                	intent.putExtra("titleUrl",doc.get(2).trim());
                	intent.putExtra("imageUrl",doc.get(0).trim());
                	
                	GB.openActivityAndRemainCurrent(BrowserActivity.class, intent);
                }  
        }); 
        
		refresh_listview.setAdapter(adapter); 
		
		// After 100 ms the tab's items are marked changed and a layout is requested.
		handler.postDelayed(new Runnable(){
			
			@Override
			public void run() { 
				refresh_listview.getAdapter().notifyItemRangeChanged(0, activity.subCategoryItems.get(titleNum).size()-1);
				refresh_listview.requestLayout();
			}
		}, 100);
	}
	
	public void showWaiting(){ 
    	// Guarded by visibility so spin() is not restarted while the wheel already runs;
    	// hideWaiting is guarded the same way.
    	if(pw.getVisibility()==View.GONE){ 
            pw.setVisibility(View.VISIBLE);
            pw.spin();
    	}
    } 
	 
    public void hideWaiting(){
    	if(pw.getVisibility()==View.VISIBLE){ 
            pw.stopSpinning();
            pw.setVisibility(View.GONE); 
        }
    } 
    
}
