/*
 * Feeds a fragment pager one JifenContentFrame per Cjifen_json entry, built from that entry's
 * toArrayList(). A null list gives zero pages, and getItem then returns null.
 */
package com.prinotix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.prinotix.juanpi000.JifenShopActivity;
import com.prinotix.ui.JifenContentFrame;

import java.util.ArrayList;

public class JfShopVpFragmentAdapter extends FragmentPagerAdapter {
	public ArrayList<JifenShopActivity.Cjifen_json> arr = null;

	public JfShopVpFragmentAdapter(FragmentManager fm,
			ArrayList<JifenShopActivity.Cjifen_json> arr) {
		super(fm);
		this.arr = arr;
	}

	@Override
	public Fragment getItem(int arg0) {
		return arr == null ? null : JifenContentFrame.newInstance(arr.get(arg0)
				.toArrayList());
	}

	@Override
	public int getCount() {
		return arr!=null ? arr.size():0;
	}
}
