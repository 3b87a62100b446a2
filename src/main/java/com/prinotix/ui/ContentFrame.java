/*
 * A Fragment showing one category tab's item list with pull-to-refresh at both ends. Its argument
 * list carries, at index 2, a URL template containing "|page|" and, at index 3, a Jsoup selector.
 * titleNum picks this tab's slot in the activity's shared subCategoryItems and subCategoryPage.
 * onResume shows cached items or fetches page 1. A pull down resets the page to 1, and parseJson
 * clears the tab's items before adding new ones. A pull up fetches the page currently stored for
 * the tab. parseJson parses the response as HTML, updates the list and restores the saved scroll
 * position. Tab 0 also carries a CFlowAD header.
 */
package com.prinotix.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.ItemAdapter;
import com.prinotix.base.FragmentBaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.imp.OnTransFinished;
import com.prinotix.juanpi013.R;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ContentFrame extends Fragment {
	public static final int  REFRESH_ACTION_PULL_DOWN_TO_REFRESH=1;
	public static final int  REFRESH_ACTION_PULL_UP_TO_REFRESH=2;
	public PullToRefreshListView refresh_listview;
	public ProgressWheel pw;
	public ItemAdapter adapter;
	/**
	 * Stays 0 until the first pull. Only the pull-down value makes parseJson clear the tab's
	 * items.
	 */
	public int refresh_state=0;
	public int titleNum=0;
	public boolean  isScrolling = false;
	public ArrayList<String> array;
	public Handler handler=new Handler();
	/**
	 * Saved when scrolling goes idle and reapplied each time setAdapterForListView rebuilds the
	 * adapter.
	 */
	public int scrollPos=0,scrollTop=0;
	public FragmentBaseActivity  activity;
	public CFlowAD ad=null;
	public ContentFrame() {//系统重建时用
		super();
	}
	public ContentFrame(FragmentBaseActivity activity) {
		super();
		this.activity=activity;
	}
	
	public static ContentFrame newInstance(ArrayList<String> object,int titleNum,FragmentBaseActivity activity) {
		
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("arraylist", object);
		bundle.putInt("titlenume", titleNum);
		ContentFrame contentFragment = new ContentFrame(activity);
		contentFragment.setArguments(bundle);
		return contentFragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces any activity passed to the constructor with the real host, so a fragment
		// rebuilt by the system through the empty constructor still has one.
		activity=(FragmentBaseActivity)getActivity();
		Bundle bundle = getArguments();
		if (bundle != null) {
			array = bundle.getStringArrayList("arraylist");
			titleNum=bundle.getInt("titlenume");
		}
	} 
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume. A tab that already has items just rebinds them without a network
		// request.
		getDate1(titleNum);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.refresh_view, null);
		pw=(ProgressWheel) view.findViewById(R.id.middle_loading);
		refresh_listview=(PullToRefreshListView) view.findViewById(R.id.refresh_listview);
		// BOTH enables pull down at the top and pull up at the bottom.
		refresh_listview.setMode(PullToRefreshBase.Mode.BOTH);
		// (true, false) addresses the top loading layout; the (false, true) call below addresses
		// the bottom one.
		ILoadingLayout startLabels = refresh_listview
				.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getResources().getString(R.string.pdown_refresh));
		startLabels.setReleaseLabel(getResources().getString(R.string.release_refresh));
		startLabels.setRefreshingLabel(getResources().getString(R.string.refreshing));
		startLabels = refresh_listview.getLoadingLayoutProxy(false, true);
		startLabels.setPullLabel(getResources().getString(R.string.pup_refresh));
		startLabels.setReleaseLabel(getResources().getString(R.string.release_refresh));
		startLabels.setRefreshingLabel(getResources().getString(R.string.loading));
		refresh_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is reset to 1 before getDate2 builds its URL from it.
				activity.subCategoryPage[titleNum]=1;
				refresh_state=REFRESH_ACTION_PULL_DOWN_TO_REFRESH;
				getDate2();
				resetHeaderAd();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			refresh_state=REFRESH_ACTION_PULL_UP_TO_REFRESH;
				getDate2();
			}
		});
		refresh_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
			       case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			    	   isScrolling=false;
			    	   scrollPos=view.getFirstVisiblePosition();
			    	   View v=view.getChildAt(0);
			    	   // An empty list has no child 0, so the offset falls back to 0.
			    	   scrollTop=(v == null) ? 0 : v.getTop();
			       break;
			       case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		           isScrolling=true;
			       break;
			       case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			           isScrolling=true;
			       break;
			      }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});
		// If the activity has no category items yet, the spinner shows until a fetch ends.
		if(activity.subCategoryItems==null||activity.subCategoryItems.size()==0){
			showWaiting();
		}
		setHeaderAd();
		return view;
	}
	public void initAll() {
	}
	public void getDate1(int titleNum) {
		// Nothing is fetched until the activity has category items.
		if(activity.subCategoryItems==null||activity.subCategoryItems.size()==0)
			return;
		if(activity.subCategoryItems.get(titleNum).size()>0){
			setAdapterForListView();
		}else{
	    showWaiting();
	    this.activity.subCategoryPage[titleNum]=1;
	    HttpUtils http=new HttpUtils(300000,GB.user_agent);
	    // Substitutes the page into the template. For example, "p=|page|" with page 1 becomes
	    // "p=1".
	    http.send(HttpRequest.HttpMethod.GET,array.get(2).replace("|page|",String.valueOf(activity.subCategoryPage[titleNum])),new RequestCallBack<String>(){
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
	public void getDate2() {
		    HttpUtils http=new HttpUtils(300000,GB.user_agent);
		    http.send(HttpRequest.HttpMethod.GET,array.get(2).replace("|page|",String.valueOf(activity.subCategoryPage[titleNum])),new RequestCallBack<String>(){
				@Override
	    		public void onSuccess(ResponseInfo<String> responseInfo) {
					parseJson(responseInfo.result);
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					refresh_listview.onRefreshComplete();
					hideWaiting();
					GB.toast("网络错误 2");
				}
			});
	}	
	public void parseJson(String htmlstr){
		try {
			// GB.site serves as the base URI for resolving relative links in the response.
			Document doc = Jsoup.parse(htmlstr, GB.site);
			Elements  es=doc.select(array.get(3));
			int osize=this.activity.subCategoryItems.get(titleNum).size();
			// Zero or one match counts as no new data, so the list keeps its items.
			if(es.size()>1){
				if (refresh_state == REFRESH_ACTION_PULL_DOWN_TO_REFRESH)
					activity.clearOneArray(titleNum);
				activity.convertDateForItem(GB.getTbTmItem(es, array),titleNum);
			}	
			// osize is the item count before this parse. A list that already had items gets a
			// notify, unless the user was scrolling, in which case the adapter is rebuilt and the
			// saved scroll position reapplied.
			if(osize>0){
					if(isScrolling){
						isScrolling=false;
							setAdapterForListView();
					}else{
						adapter.notifyDataSetChanged();
					}
				}else
					setAdapterForListView();
				// The refresh indicator is closed on both the success and error paths. hideWaiting
				// after the try likewise runs in both cases.
				refresh_listview.onRefreshComplete();
		} catch (Exception e) {
			refresh_listview.onRefreshComplete();
			GB.toast("数据解析错误");
		}
		hideWaiting();
	}
	public void setAdapterForListView(){
		// Each rebuild creates a new ItemAdapter for this fragment and tab.
		adapter = new ItemAdapter(this,activity,titleNum);
		refresh_listview.setAdapter(adapter);
		refresh_listview.getRefreshableView().setSelectionFromTop(scrollPos, scrollTop);
	}
	public void showWaiting(){
		// The visibility check keeps spin() from restarting while the spinner is already showing.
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
	public void setHeaderAd(){
		// The ad needs GB.isad, activity.isAd and titleNum 0. The second if has no braces and
		// binds to this condition.
		if(GB.isad&&activity.isAd)
		if(titleNum==0){
			// The CFlowAD is created once and reused. beginTransAction runs on every onCreateView,
			// and setAd replaces the old header instead of adding another.
			if(ad==null)
			{
			ad=new CFlowAD(activity);
			ad.setOnTransFinished(new OnTransFinished() {
				@Override
				public void success(CFlowAD ad) {
					// Attaches the header to the inner ListView wrapped by the pull-to-refresh
					// view.
					ad.setAd(refresh_listview.getRefreshableView());		
				}	
				@Override
				public void fail(CFlowAD ad) {
					GB.toast("广告显示错误");
				}
			});
			}
			ad.beginTransAction();
		}
	}
	/**
	 * Only refreshes an ad that setHeaderAd already created. Without one, a pull down leaves ads
	 * untouched.
	 */
	public void resetHeaderAd(){
		if(GB.isad&&activity.isAd)
		if(titleNum==0){
			if(ad!=null)
			ad.renewDate();
		}
	}
}
