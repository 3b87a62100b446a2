/*
 * Shows a product grid with two cards per row, backed by the activity's subCategoryItems entry for
 * one title index. The constructor takes that list and runs calculateWidth, and getView then uses
 * the resulting sizes to make each image square and to set each card's margins. A row's views are
 * inflated once and cached as a ViewHolder in the view's tag. Every bind refills the texts, click
 * listeners and images from the row's first two items. Tapping a card opens BrowserActivity for
 * the item's iid. Images load through a single BitmapUtils posted to the ContentFrame's handler.
 */
package com.prinotix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.prinotix.base.FragmentBaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.ContentFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter{
	/**
	 * Rows, then the items in a row (index 0 is the left card, 1 the right), then string fields.
	 * The code reads the fields 0-based, one less than the numbers in the comment below: image 0,
	 * title 1, price 2, discount 3, shop label 4, page url 5, iid 6.
	 */
	public ArrayList<ArrayList<ArrayList<String> >> arr= new ArrayList<ArrayList<ArrayList<String> >>();
	// 1 img 2 title 3 price 4 discount 5 tmall||taobao 6 page_url 7 iid
	private WeakReference<ContentFrame> weak;
	private WeakReference<FragmentBaseActivity> weakActivity;
	
	// 图片加载的工具
	private BitmapUtils bitmapUtils=new BitmapUtils(GB.cx);
	// 通过计算，一个图片的宽度
	private int imgwidth, margin_left_right, margin_middle;
	
	public ItemAdapter(ContentFrame cf,FragmentBaseActivity activity,int titleNum){
		weak=new WeakReference<ContentFrame>(cf);
		weakActivity = new WeakReference<FragmentBaseActivity>(activity);
		// Replaces the empty list above with the activity's own list object, so changes the
		// activity makes to it show up here. The activity must still be reachable at this point.
		arr=weakActivity.get().subCategoryItems.get(titleNum);
		// Must run before any getView, because getView sizes the images and margins from imgwidth,
		// margin_left_right and margin_middle.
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
		
		// A fresh holder is built on every call, and its constructor reconfigures the shared
		// bitmapUtils. On a recycled view this holder is discarded in favour of the tag.
		ViewHolder viewHolder = new ViewHolder();

		
		if (convertView == null) {

			convertView = ((LayoutInflater) GB.cx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.refresh_item, null);
			viewHolder.layout1 = (LinearLayout) convertView
					.findViewById(R.id.refresh_item_linearlayout1);
			viewHolder.layout2 = (LinearLayout) convertView
					.findViewById(R.id.refresh_item_linearlayout2);
			viewHolder.imageview1 = (ImageView) convertView
					.findViewById(R.id.refresh_item_img1);
			viewHolder.imageview2 = (ImageView) convertView
					.findViewById(R.id.refresh_item_img2);
			viewHolder.tv_title1 = (TextView) convertView
					.findViewById(R.id.refresh_item_title1);
			viewHolder.tv_title2 = (TextView) convertView
					.findViewById(R.id.refresh_item_title2);
			viewHolder.tv_price1 = (TextView) convertView
					.findViewById(R.id.refresh_item_price1);
			viewHolder.tv_price2 = (TextView) convertView
					.findViewById(R.id.refresh_item_price2);
			viewHolder.tv_discount1 = (TextView) convertView
					.findViewById(R.id.refresh_item_discount1);
			viewHolder.tv_discount2 = (TextView) convertView
					.findViewById(R.id.refresh_item_discount2);
			viewHolder.tv_tbtm1 = (TextView) convertView
					.findViewById(R.id.refresh_item_tmtb1);
			viewHolder.tv_tbtm2 = (TextView) convertView
					.findViewById(R.id.refresh_item_tmtb2);

			// Applied only at inflate time, since a recycled view keeps its paint. Paint.setFlags
			// replaces the whole flag set rather than adding to it.
			viewHolder.tv_discount1.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.tv_discount2.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			
			// The casts require that both images and both card layouts sit inside LinearLayout
			// parents in refresh_item.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.imageview1
					.getLayoutParams();
			params.height = imgwidth;
			params.width = imgwidth;
			viewHolder.imageview1.setLayoutParams(params);
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) viewHolder.imageview2
					.getLayoutParams();
			params1.height = imgwidth;
			params1.width = imgwidth;
			viewHolder.imageview2.setLayoutParams(params1);
			// Each card has the full outer margin on the screen-edge side and half the middle gap
			// on the inner side, so the two inner margins together make roughly one gap.
			LinearLayout.LayoutParams params11 = (LinearLayout.LayoutParams) viewHolder.layout1
					.getLayoutParams();
			params11.leftMargin = margin_left_right;
			params11.rightMargin = margin_middle;
			params11.topMargin = margin_left_right;
			params11.bottomMargin = 0;
			viewHolder.layout1.setLayoutParams(params11);
			LinearLayout.LayoutParams params12 = (LinearLayout.LayoutParams) viewHolder.layout2
					.getLayoutParams();
			params12.leftMargin = margin_middle;
			params12.rightMargin = margin_left_right;
			params12.topMargin = margin_left_right;
			params12.bottomMargin = 0;
			viewHolder.layout2.setLayoutParams(params12);
			
			// Lets the else branch reuse these lookups and sizes when the ListView recycles this
			// view.
			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field is rewritten on each bind so a recycled row shows nothing from its previous
		// position.
		viewHolder.tv_title1.setText(arr.get(position).get(0)
				.get(1));
		viewHolder.tv_title2.setText(arr.get(position).get(1)
				.get(1));
		viewHolder.tv_price1.setText(arr.get(position).get(0)
				.get(2));
		viewHolder.tv_price2.setText(arr.get(position).get(1)
				.get(2));
		viewHolder.tv_discount1.setText(arr.get(position).get(0)
				.get(3));
		viewHolder.tv_discount2.setText(arr.get(position).get(1)
				.get(3));
		
		viewHolder.tv_tbtm1.setText(arr.get(position).get(0)
				.get(4));
		viewHolder.tv_tbtm2.setText(arr.get(position).get(1)
				.get(4));
		
		// New listeners are made per bind so a recycled row's cards act on the items now shown,
		// not the earlier ones.
		viewHolder.layout1.setOnClickListener(new LayoutOnClick(arr.get(position).get(0)));
		viewHolder.layout2.setOnClickListener(new LayoutOnClick(arr.get(position).get(1)));
		
		viewHolder.setImage(arr.get(position).get(0).get(0),
				arr.get(position).get(1).get(0));

		return convertView;
	}
	/**
	 * Copies the page url and iid out of the item when the row is bound, and keeps the item list
	 * for its title (index 1) and image (index 0) at click time.
	 */
	public class LayoutOnClick implements OnClickListener{
		private String pageUrl="",iid="";
		private ArrayList<String> arr=null;
		public LayoutOnClick(ArrayList<String> oneItem){
			arr=oneItem;
			pageUrl=oneItem.get(5);
			iid=oneItem.get(6);
		}
		@Override
		public void onClick(View v) {
			// A page url containing the no-jump marker only shows a "not yet time" toast.
			// Otherwise a null or empty iid makes the tap do nothing.
			if (pageUrl.indexOf("mingri_no_jump.php")>=0) 
				GB.toast("还没到时间呢！稍后再来吧...");
			else {
				if (iid!=null&&!iid.equals("")) {
					// Substitutes the iid into the "|iid|" placeholder of the GB.jumpurl_iid
					// template. The same url is sent as both url and titleUrl.
					String url=GB.jumpurl_iid.replace("|iid|", iid);
					Intent i = new Intent();
					i.putExtra("url", url);
					i.putExtra("iid", iid);
					i.putExtra("title", arr.get(1));
					i.putExtra("titleUrl", url);
					i.putExtra("imageUrl", arr.get(0));
					GB.openActivityAndRemainCurrent(BrowserActivity.class, i);
				}
			}
		}
	}
	
	/**
	 * Caches one row's views for reuse by getView. Its constructor configures the adapter-wide
	 * bitmapUtils, so it runs again for every holder created.
	 */
	public class ViewHolder {

		LinearLayout layout1, layout2;
		ImageView imageview1, imageview2;
		TextView tv_title1, tv_title2;
		TextView tv_price1, tv_price2, tv_discount1, tv_discount2, tv_tbtm1,
				tv_tbtm2;
		String url;

		public ViewHolder() {
			bitmapUtils.configDefaultLoadFailedImage(GB.cx.getResources()
					.getDrawable(R.drawable.load_failed));
			bitmapUtils.configDefaultLoadingImage(GB.cx.getResources()
					.getDrawable(R.drawable.img_loading));
			bitmapUtils.configThreadPoolSize(3);
			bitmapUtils.configMemoryCacheEnabled(true);
			bitmapUtils.configDefaultConnectTimeout(60000);// 设置全局连接超时时间
			bitmapUtils.configDefaultReadTimeout(180000);// 设置全局数据获取超时时间
		}

		public void setImage(final String img1, final String img2) {

			// 避免 only creator thread can access
			weak.get().handler.post(new Runnable() {

				@Override
				public void run() {
					// Runs later on the ContentFrame's handler thread, using the image views
					// captured in this holder when the row was inflated.
					bitmapUtils.display(imageview1, img1);
					bitmapUtils.display(imageview2, img2);
				}
			});

		}
	}
	/**
	 * 图片宽度与边距的计算
	 */
	public void calculateWidth() {
		// The outer margin is 2% of the screen width, rounded up to a whole pixel in the steps
		// below.
		double margin_left_right = GB.screen_width * 0.02;
		int left = 0;
		// Left is 1 only when the margin has a fractional part, which makes ml2 the ceiling of the
		// margin (14.4 becomes 15, 14.0 stays 14).
		if (margin_left_right > Double.valueOf((double) (Integer
				.valueOf((int) margin_left_right)))) {
			left = 1;
		}
		int ml2 = Double.valueOf(margin_left_right).intValue() + left;
		this.margin_middle = ml2 ;
		// Computed before margin_middle is halved, so it subtracts two outer margins plus one full
		// middle gap. For width 720: ml2=15, imgwidth=(720-15-30)/2=337, and halving gives
		// margin_middle=7, so 15+337+7+7+337+15=718.
		this.imgwidth = (GB.screen_width - this.margin_middle - 2 * ml2) / 2;
		this.margin_left_right = ml2 ;
		// Integer division splits the gap between the two cards' inner margins. Odd gaps lose a
		// pixel (15 becomes 7+7).
		this.margin_middle=this.margin_middle/2;
	}
}
