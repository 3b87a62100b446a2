/*
 * Builds a side menu from MenuAdapterTable rows read from GB.db once, in the constructor. Each row
 * is flattened into six strings: image path, title, page url, sub json, rule and order. Position 0
 * is always drawn as selected with fixed colours, and the other rows use the selector drawable and
 * colour list. Each ViewHolder owns its own BitmapUtils and loads the row's image from field 0.
 */
package com.prinotix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.table.MenuAdapterTable;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {

	public ArrayList<ArrayList<String>> arr = new ArrayList<ArrayList<String>>();

	public MenuAdapter(Context cx) {
		try {
			// The false argument to orderBy is the descending flag, so rows come back by id in
			// ascending order.
			List<MenuAdapterTable> idArr = GB.db.findAll(Selector.from(
					MenuAdapterTable.class).orderBy("id", false));
			// The order of the adds defines the indices getView relies on: 0 image path, 1 title.
			for (int i = 0; i < idArr.size(); i++) {
				ArrayList<String> arr1 = new ArrayList<String>();
				arr1.add(idArr.get(i).getImg_Path());
				arr1.add(idArr.get(i).getTitle());
				arr1.add(idArr.get(i).getPage_Url());
				arr1.add(idArr.get(i).getSub_Json());
				arr1.add(idArr.get(i).getRule());
				arr1.add(String.valueOf(idArr.get(i).getOrder()));
				arr.add(arr1);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		return arr.size();
	}

	@Override
	public Object getItem(int position) {
		return arr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArrayList<String> myarr = arr.get(position);
		// This holder's BitmapUtils is thrown away when the view is recycled, because the tagged
		// holder replaces it.
		ViewHolder viewHolder = new ViewHolder();

		if (convertView == null) {
			convertView = ((LayoutInflater) GB.cx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.menu_item, null);
			viewHolder.imageview1 = (ImageView) convertView
					.findViewById(R.id.menu_item_img1);
			viewHolder.imageview2 = (ImageView) convertView
					.findViewById(R.id.menu_item_img2);
			viewHolder.textview = (TextView) convertView
					.findViewById(R.id.menu_item_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The highlight is tied to position 0 only, not to a tracked selection. Both branches set
		// background, visibility and text colour so a recycled view loses any earlier state.
		if (position == 0) {// 默认选中第一项
			convertView.setBackgroundColor(Color.parseColor("#232426"));
			viewHolder.imageview1.setVisibility(View.VISIBLE);
			viewHolder.imageview1.setBackgroundResource(R.drawable.menu_selected_bg);
			viewHolder.textview.setTextColor(Color.parseColor("#fdfdfd"));
		} else {
			convertView.setBackgroundResource(R.drawable.menu_item_selector);
			viewHolder.imageview1.setVisibility(View.INVISIBLE);
			viewHolder.textview.setTextColor(GB.cx.getResources()
					.getColorStateList(R.color.menu_item_text_color_selector));
		}
		viewHolder.textview.setText(myarr.get(1));
		// Must be set before setImage, which reads arr.get(pos) to pick the image path.
		viewHolder.pos = position;
		viewHolder.setImage();

		return convertView;
	}

	public class ViewHolder {

		ImageView imageview1, imageview2;
		TextView textview;
		int pos;
		/**
		 * A new instance is created for every holder, that is, once per getView call. It uses a
		 * 5-second connect timeout.
		 */
		BitmapUtils bitmapUtils = new BitmapUtils(GB.cx);

		public ViewHolder() {
			bitmapUtils.configThreadPoolSize(3);
			bitmapUtils.configMemoryCacheEnabled(true);
			bitmapUtils.configDefaultConnectTimeout(5*1000);// 设置全局连接超时时间
			bitmapUtils.configDefaultReadTimeout(180000);// 设置全局数据获取超时时间
		}

		public void setImage() {
			bitmapUtils.display(imageview2, arr.get(pos).get(0));

		}
	}
}
