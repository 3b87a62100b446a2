/*
 * Supplies ViewPager pages, one ContentFrame per inner string list in arr, each given its position
 * and the owning FragmentBaseActivity. A null arr reports zero pages.
 */
package com.prinotix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.prinotix.base.FragmentBaseActivity;
import com.prinotix.ui.ContentFrame;

import java.util.ArrayList;

public class ViewPagerFragmentAdapter extends FragmentPagerAdapter {
	public FragmentBaseActivity activity;
	public ArrayList<ArrayList<String>> arr=null;
	
	public ViewPagerFragmentAdapter(FragmentManager fm,FragmentBaseActivity a,ArrayList<ArrayList<String>> arr) {
		super(fm);
		activity=a;
		this.arr=arr;
	}

	@Override
	public Fragment getItem(int position) {
		// Builds a fresh fragment each time it is called; FragmentPagerAdapter reuses fragments it
		// already holds.
		return (arr==null)?null:(ContentFrame.newInstance(arr.get(position),position,activity));
	}

	@Override
	public int getCount() {
		return (arr!=null)?arr.size():0;
	}

}
