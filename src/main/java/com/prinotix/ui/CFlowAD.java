/*
 * Fetches ad entries from GB.ad_url into adarr and shows them as an auto-playing header view on a
 * ListView. Each entry is stored as [img_url, link]. setOnTransFinished must be called before
 * beginTransAction, which fetches once and reports success or fail to that listener. The listener
 * in ContentFrame answers success by calling setAd, which builds the header from adarr. renewDate
 * refetches later and reuses the hasHead, old_view and parentList state that setAd left behind. It
 * routes first-time ads through success, swaps the adapter of an existing header, or removes the
 * header when no ads come back.
 */
package com.prinotix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.AdViewAdapter;
import com.prinotix.base.FragmentBaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.imp.OnTransFinished;
import com.prinotix.juanpi013.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class CFlowAD {
	/**
	 * Each inner list holds the image URL at index 0 and the link at index 1.
	 */
	private ArrayList<ArrayList<String>> adarr= new ArrayList<ArrayList<String>> ();
	/**
	 * Number of entries from the last parse. setAd shows a header only when it is above zero.
	 */
	private int count;
	private FragmentBaseActivity context;
	public View view;
	private OnTransFinished transFinished;
	private ListView parentList;
	public View old_view=null;
	public boolean hasHead=false;
	private MyViewFlow flow_ad_viewflow;
    private CircleFlowIndicator flow_ad_viewflowindic;
	
	public CFlowAD(FragmentBaseActivity context){
		this.context=context;
	}
	public void beginTransAction(){
		HttpUtils http=new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,GB.ad_url,new RequestCallBack<String>(){
			@Override
    		public void onSuccess(ResponseInfo<String> responseInfo) {
				try{
					String jstr=Jsoup.parse(responseInfo.result).body().text();
					// An empty body returns without calling success or fail.
					if(jstr.trim().equals(""))
						return;
					
					JSONArray jsonObjs = new JSONObject(jstr).getJSONArray("data");
					adarr.clear();
					count=jsonObjs.length();
					 for (int i = 0; i < count; i++) {
						 ArrayList<String> arr=new ArrayList<String>();
						 arr.add(((JSONObject)jsonObjs.opt(i)).getString("img_url"));
						 arr.add(((JSONObject)jsonObjs.opt(i)).getString("link"));
						 adarr.add(arr);
				     }
				}catch(Exception e){
					// Any parse error reports fail. adarr was cleared first, so it may hold only
					// the entries read before the error.
					transFinished.fail(CFlowAD.this);
					return;
				}
				transFinished.success(CFlowAD.this);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				transFinished.fail(CFlowAD.this);	
			}
		});
	}
	public void renewDate(){
		HttpUtils http=new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,GB.ad_url,new RequestCallBack<String>(){
			@Override
    		public void onSuccess(ResponseInfo<String> responseInfo) {
				try{
					String jstr=Jsoup.parse(responseInfo.result).body().text();
					if(jstr.trim().equals(""))
						return;
					
					JSONArray jsonObjs = new JSONObject(jstr).getJSONArray("data");
					count=0;
					adarr.clear();
					count=jsonObjs.length();
					 for (int i = 0; i < count; i++) {
						 ArrayList<String> arr=new ArrayList<String>();
						 arr.add(((JSONObject)jsonObjs.opt(i)).getString("img_url"));
						 arr.add(((JSONObject)jsonObjs.opt(i)).getString("link"));
						 adarr.add(arr);
				     }
					 // No flow view exists yet, so the success path is used to let the listener
					 // build and attach the header.
					 if(count>0&&flow_ad_viewflow==null)// 第一次没有广告, 还没有广告视图
						 transFinished.success(CFlowAD.this);
					 else if(count>0)
						 flow_ad_viewflow.setAdapter(new AdViewAdapter(context, adarr));
					 else{
						 // old_view and parentList are set only by setAd, so the header can be
						 // removed only after setAd has run at least once.
						 if(hasHead&&old_view!=null){
							 parentList.removeHeaderView(old_view);
							 flow_ad_viewflow.setAdapter(null);// 广告表已空, 轮播停下
						 }
					 }
				}catch(Exception e){
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
	}
	public void setAd(ListView parentList){
		if(count>0){
		 initAdView();
		 // Removes the previous header first, so repeated calls do not stack headers on the list.
		 if(hasHead&&old_view!=null)
			 parentList.removeHeaderView(old_view);
		 parentList.addHeaderView(view);
		 hasHead=true;
		 old_view=view;// 再次加载没有广告时由 renewDate 移除
		 this.parentList=parentList;
		}
	}
	
	private void initAdView(){
		view=((LayoutInflater)GB.cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.flow_ad, null); 
		 
		flow_ad_viewflow = (MyViewFlow)view.findViewById(R.id.flow_ad_viewflow);
	    flow_ad_viewflowindic = (CircleFlowIndicator)view.findViewById(R.id.flow_ad_viewflowindic);
	    flow_ad_viewflow.setAdapter(new AdViewAdapter(context, adarr));
	    flow_ad_viewflow.setViewPager(context.pager);
	        
	    // The side buffer is set to the number of ads before the start position is computed from
	    // the same count.
	    flow_ad_viewflow.setmSideBuffer(count);// 实际图片张数 
	    flow_ad_viewflow.setFlowIndicator(flow_ad_viewflowindic);
	    flow_ad_viewflow.setTimeSpan(4500);
	    // The start position is count times 1000, so three ads start at position 3000.
	    flow_ad_viewflow.setSelection(count*1000); //设置初始位置
	    flow_ad_viewflow.startAutoFlowTimer(); // 启动自动播放
	}
	public void setOnTransFinished(OnTransFinished transFinished){
		// Must be set before beginTransAction, because both callbacks of that request call into
		// this listener.
		this.transFinished=transFinished;
	}
}
