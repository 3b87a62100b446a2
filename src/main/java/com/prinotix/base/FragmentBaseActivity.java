/*
 * Keeps paged list data for each tab of the pager. resetCategoryDate must run first: it creates
 * one page counter starting at 1 and one item list per tab, with at least one tab.
 * convertDateForItem then appends fetched rows grouped in pairs and advances that tab's page, and
 * clearOneArray resets a single tab.
 */
package com.prinotix.base;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.prinotix.gobal.GB;

import java.util.ArrayList;

public class FragmentBaseActivity  extends FragmentActivity{
	public ViewPager pager;
	public boolean isAd=false;
	public int[]subCategoryPage;
	/**
	 * For each tab, a list of pairs, where each pair holds two rows of strings.
	 */
	public ArrayList<ArrayList<ArrayList<ArrayList<String>>>>subCategoryItems=new ArrayList<ArrayList<ArrayList<ArrayList<String>>>>();
	@Override
	protected void onResume() {
		super.onResume();
		GB.tencentMtaBegin( FragmentBaseActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GB.tencentMtaEnd( FragmentBaseActivity.this);
	}

	public void resetCategoryDate(int titles){

		try {
			int size=titles>0?titles:1;
			subCategoryPage=new int[size];
			for(int i=0;i<size;i++){//刷新 重新设定为第一页
				subCategoryPage[i]=1;
			}
			if(subCategoryItems.size()>0)
				subCategoryItems=new ArrayList<ArrayList<ArrayList<ArrayList<String>>>>();

			for(int i=0;i<size;i++){//有多少个标签就创建几个动态数组
				subCategoryItems.add(new ArrayList<ArrayList<ArrayList<String>>>());
			}
		}catch (Exception e){
		}

	}
	public void convertDateForItem(ArrayList<ArrayList<String>>dates,int cPosition){
		int size=dates.size();
		if(size>=2){
			// Example: 5 rows drop the fifth, then form the pairs (0,1) and (2,3).
			if(size%2==1)//如果是奇数的，移除最后1个
			{
				dates.remove(size-1);
				size=size-1;
			}
			for(int i=0;i<size;i+=2)
			{
				ArrayList<ArrayList<String>> one=new ArrayList<ArrayList<String>>();
				one.add(dates.get(i));
				one.add(dates.get(i+1));
				subCategoryItems.get(cPosition).add(one);
			}
			// Fewer than two rows leave the page unchanged.
			subCategoryPage[cPosition]++;
		}
	}
	public void clearOneArray(int cPosition){
		subCategoryPage[cPosition]=1;
		subCategoryItems.get(cPosition).clear();
	}

}
