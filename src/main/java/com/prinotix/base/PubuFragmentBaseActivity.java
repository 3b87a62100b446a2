/*
 * Keeps paged rows for each pager tab, with one row per entry. resetCategoryDate must run first:
 * it creates one page counter starting at 1 and one row list per tab, with at least one tab.
 * convertDateForItem appends each fetched row to one tab and advances its page, and clearOneArray
 * resets that tab.
 */
package com.prinotix.base;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.prinotix.gobal.GB;

import java.util.ArrayList;

public class PubuFragmentBaseActivity  extends FragmentActivity{
	public ViewPager pager;
	public boolean isAd=false;
	public int[]subCategoryPage;
	/**
	 * For each tab, a flat list of rows, where each row is a list of strings.
	 */
	public ArrayList<ArrayList<ArrayList<String>>>subCategoryItems=new ArrayList<ArrayList<ArrayList<String>>>();
	/**
	 * Analytics timing begins on resume and ends on pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GB.tencentMtaBegin( PubuFragmentBaseActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GB.tencentMtaEnd( PubuFragmentBaseActivity.this);
	}

	public void resetCategoryDate(int titles){

		try {
			int size=titles>0?titles:1;
			subCategoryPage=new int[size];
			for(int i=0;i<size;i++){//刷新 重新设定为第一页
				subCategoryPage[i]=1;
			}
			if(subCategoryItems.size()>0)
				subCategoryItems=new ArrayList<ArrayList<ArrayList<String>>>();

			for(int i=0;i<size;i++){//有多少个标签就创建几个动态数组
				subCategoryItems.add(new ArrayList<ArrayList<String>>());
			}
		}catch (Exception e){
		}

	}
	public void convertDateForItem(ArrayList<ArrayList<String>>dates,int cPosition){
		int size=dates.size();
		// An empty batch leaves the page counter unchanged.
		if(size>=1){
			for(int i=0;i<size;i++)
			{
				subCategoryItems.get(cPosition).add(dates.get(i));
			}
			subCategoryPage[cPosition]++;
		}
	}
	public void clearOneArray(int cPosition){
		subCategoryPage[cPosition]=1;
		subCategoryItems.get(cPosition).clear();
	}

}
