/*
 * Supplies ViewPager pages, one PubuContentFrame per inner string list in arr, each given its page
 * index and the owning activity. A null arr reports zero pages.
 */
package com.prinotix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.prinotix.base.PubuFragmentBaseActivity;
import com.prinotix.ui.PubuContentFrame;

import java.util.ArrayList;

public class PubuViewPagerFragmentAdapter extends FragmentPagerAdapter {
	public PubuFragmentBaseActivity activity;
	public ArrayList<ArrayList<String>> arr=null;
	
	public PubuViewPagerFragmentAdapter(FragmentManager fm,PubuFragmentBaseActivity a,ArrayList<ArrayList<String>> arr) {
		super(fm);
		activity=a;
		this.arr=arr;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
		return (arr==null)?null:(PubuContentFrame.newInstance(arr.get(position),position,activity));
	}

	@Override
	public int getCount() {
		return (arr!=null)?arr.size():0;
	}

}
