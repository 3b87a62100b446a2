/*
 * Shows one points-shop product per row, with title, price and a square image whose side comes
 * from calculateWidth in the constructor. Views are inflated once, sized and cached in a
 * ViewHolder tag. Each bind refills the texts, queues the image load on the JifenContentFrame's
 * handler and attaches a position-based click listener. A click opens the item's link through
 * GB.StartBrowser. setDate swaps in a new list and asks the list view to rebind.
 */
package com.prinotix.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CJifenDetail;
import com.prinotix.ui.JifenContentFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class JifenShopAdapter extends BaseAdapter{
	/**
	 * Replaced by the constructor's list, and the same object is then read directly, not a copy.
	 */
	public ArrayList<CJifenDetail> arr=new ArrayList<CJifenDetail>();
	// 图片加载的工具
	private BitmapUtils bitmapUtils=new BitmapUtils(GB.cx);
	// 通过计算，一个图片的宽度
	private int imgwidth, margin_left_right, margin_middle;
	/**
	 * Dereferenced without a check in setImage, so the frame must still be alive while rows are
	 * bound.
	 */
	private WeakReference<JifenContentFrame> weak;
	
	public JifenShopAdapter(JifenContentFrame cns,ArrayList<CJifenDetail> arr){
		weak = new WeakReference<JifenContentFrame>(cns);
		this.arr=arr;
		// Sets imgwidth, which getView needs when it sizes the image of each inflated row.
		calculateWidth();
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
		
		ViewHolder viewHolder = new ViewHolder();

		
		if (convertView == null) {

			convertView = ((LayoutInflater) GB.cx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.jifen_shop_item, null);
			
			viewHolder.jifen_shop_item_container =(LinearLayout) convertView.findViewById(R.id.jifen_shop_item_container);
			viewHolder.jifen_shop_item_img =(ImageView) convertView.findViewById(R.id.jifen_shop_item_img);
			viewHolder.jifen_shop_item_title =(TextView) convertView.findViewById(R.id.jifen_shop_item_title);
			viewHolder.jifen_shop_item_price =(TextView) convertView.findViewById(R.id.jifen_shop_item_price);
			viewHolder.jifen_shop_item_tmtb =(TextView) convertView.findViewById(R.id.jifen_shop_item_tmtb);
			// The button label is fixed, so it is set once at inflate time rather than on every
			// bind.
			viewHolder.jifen_shop_item_tmtb.setText("去看看");
			
			// The image gets the same square side as a card in the two-column grid, half the
			// screen minus the margins.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.jifen_shop_item_img
					.getLayoutParams();
			params.height = imgwidth;
			params.width = imgwidth;
			viewHolder.jifen_shop_item_img.setLayoutParams(params);
			
			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.jifen_shop_item_title.setText(arr.get(position).title);
		viewHolder.jifen_shop_item_price.setText(arr.get(position).price);
		viewHolder.setImage(arr.get(position).img);
		// Stores only the position, so the item is looked up from arr when the tap happens. After
		// setDate, a tap is resolved against the new list.
		viewHolder.jifen_shop_item_container.setOnClickListener(new ItemOnClick(position));
		
		return convertView;
	}
	/**
	 * Swaps the list reference and calls notifyDataSetChanged so visible rows rebind against the
	 * new data.
	 */
	public void setDate(ArrayList<CJifenDetail> arr){
		this.arr=arr;
		this.notifyDataSetChanged();
	}
	public class ItemOnClick implements OnClickListener{
		private int pos;
		public ItemOnClick(int pos){	this.pos=pos;
		}
		@Override
		public void onClick(View v) {
			GB.StartBrowser(arr.get(pos).link);
		}
		
	}
	
	public class ViewHolder {
		LinearLayout jifen_shop_item_container;
		ImageView jifen_shop_item_img;
		TextView jifen_shop_item_title;
		TextView jifen_shop_item_price, jifen_shop_item_tmtb ;

		/**
		 * Reconfigures the adapter-wide bitmapUtils, and getView creates a holder on every call,
		 * so this runs on each bind.
		 */
		public ViewHolder() {
			Resources rs=GB.cx.getResources();
			bitmapUtils.configDefaultLoadFailedImage(rs
					.getDrawable(R.drawable.load_failed));
			bitmapUtils.configDefaultLoadingImage(rs
					.getDrawable(R.drawable.img_loading));
			bitmapUtils.configThreadPoolSize(3);
			bitmapUtils.configMemoryCacheEnabled(true);
			bitmapUtils.configDefaultConnectTimeout(60000);// 设置全局连接超时时间
			bitmapUtils.configDefaultReadTimeout(180000);// 设置全局数据获取超时时间
		}

		public void setImage(final String img1) {

			// 避免 only creator thread can access
			weak.get().handler.post(new Runnable() {

				@Override
				public void run() {
					// Runs on the frame's handler thread, loading into the image view cached in
					// this holder.
					bitmapUtils.display(jifen_shop_item_img, img1);
				}
			});

		}
	}
	/**
	 * 图片宽度与边距的计算
	 */
	public void calculateWidth() {
		// Outer margin of 2% of screen width, rounded up below. For width 1080: 21.6 becomes 22,
		// and imgwidth=(1080-22-44)/2=507.
		double margin_left_right = GB.screen_width * 0.02;
		int left = 0;
		if (margin_left_right > Double.valueOf((double) (Integer
				.valueOf((int) margin_left_right)))) {
			left = 1;
		}
		int ml2 = Double.valueOf(margin_left_right).intValue() + left;
		this.margin_middle = ml2 ;
		// Subtracts both outer margins and one full middle gap before margin_middle is halved.
		this.imgwidth = (GB.screen_width - this.margin_middle - 2 * ml2) / 2;
		this.margin_left_right = ml2 ;
		this.margin_middle=this.margin_middle/2;
	}
}
