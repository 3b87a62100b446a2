/*
 * Feeds a banner that can scroll without end. It reports a near-infinite count and maps each
 * position back onto the ad list with a modulo, so the ads repeat in a loop. Each inner list holds
 * an image URL at index 0 and a target link at index 1. The image is loaded with BitmapUtils, and
 * a tap opens the link in BrowserActivity when the link is non-empty.
 */
package com.prinotix.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi013.R;

import java.util.ArrayList;

public class AdViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private BitmapUtils bitmapUtils = new BitmapUtils(GB.cx);
	private ArrayList<ArrayList<String>> arr;
	
	public AdViewAdapter(Context context, ArrayList<ArrayList<String>> arr) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.arr = arr;
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE lets the host keep scrolling as if the list never ends; getView folds
		// each position back into the real list.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.flow_ad_imageview, null);
		}
		// With 3 ads, position 7 maps to index 1. An empty arr makes this a division by zero, so
		// the list must hold at least one entry.
		final int pos = position%arr.size();
		Resources rs = GB.cx.getResources();
		// These settings go to the single shared bitmapUtils instance and are applied again on
		// every bind.
		bitmapUtils.configDefaultLoadFailedImage(rs.getDrawable(R.drawable.load_failed_banner));
		bitmapUtils.configDefaultLoadingImage(rs.getDrawable(R.drawable.default_pic_banner));
		bitmapUtils.configThreadPoolSize(3);
		bitmapUtils.configMemoryCacheEnabled(true);
		bitmapUtils.configDefaultConnectTimeout(60*1000);
		bitmapUtils.configDefaultReadTimeout(180*1000);
        bitmapUtils.display((ImageView)convertView.findViewById(R.id.imgView), arr.get(pos).get(0));
        convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on an ad with a null or empty link does nothing.
				if(arr.get(pos).get(1)!=null && !arr.get(pos).get(1).equals("")) {
					Intent intent = new Intent();
					intent.putExtra("url", arr.get(pos).get(1));
					GB.openActivityAndRemainCurrent(BrowserActivity.class, intent);
				}
			}
		});
		return convertView;
	}

}
