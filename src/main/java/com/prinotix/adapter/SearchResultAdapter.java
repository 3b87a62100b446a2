/*
 * Shows search result goods as goods_signal_item rows, with square images sized from the screen
 * width and the discount text struck through. A row click chooses its target from link, then iid,
 * then pid. It opens BrowserActivity with url, iid, title, titleUrl and imageUrl extras and keeps
 * the search screen open. Images load through one shared BitmapUtils, and each load is posted to
 * the activity's handler.
 */
package com.prinotix.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.SearchActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CItemDetail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {
	/**
	 * One instance is shared by all holders, so settings applied in any ViewHolder constructor
	 * hold for every image load.
	 */
	private BitmapUtils bitmapUtils = new BitmapUtils(GB.cx);

	public ArrayList<CItemDetail> arr = new ArrayList<CItemDetail>();
	private WeakReference<SearchActivity> weak;
	private int imgwidth;
	private int margin_left_right;
	private int margin_middle;

	public SearchResultAdapter(SearchActivity context) {
		// Must run before any row is inflated, because getView sizes images from imgwidth.
		calculateWidth();
		weak = new WeakReference<SearchActivity>(context);
	}

	public SearchResultAdapter(SearchActivity context,
			ArrayList<CItemDetail> a) {
		calculateWidth();
		weak = new WeakReference<SearchActivity>(context);
		arr = a;
	}

	@Override
	public int getCount() {
		return arr.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arr.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int pos, View arg1, ViewGroup arg2) {
		ViewHolder vh = new ViewHolder();
		if (arg1 == null) {
			arg1 = ((LayoutInflater) GB.cx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.goods_signal_item, null);
			vh.layout = (LinearLayout) arg1
					.findViewById(R.id.goods_signal_item_container);
			vh.goods_signal_item_edit = (LinearLayout) arg1
					.findViewById(R.id.goods_signal_item_edit);
			vh.imageview = (ImageView) arg1
					.findViewById(R.id.goods_signal_item_img);
			vh.tv_title = (TextView) arg1
					.findViewById(R.id.goods_signal_item_title);
			vh.tv_price = (TextView) arg1
					.findViewById(R.id.goods_signal_item_price);
			vh.tv_discount = (TextView) arg1
					.findViewById(R.id.goods_signal_item_discount);
			vh.tv_tbtm = (TextView) arg1
					.findViewById(R.id.goods_signal_item_tmtb);

			// setFlags replaces the paint's flags with strike-through alone. It is set once at
			// inflation and stays on the recycled row's paint.
			vh.tv_discount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

			// The cast needs the image's parent to be a LinearLayout. Setting width and height to
			// the same imgwidth makes the image square.
			LayoutParams lp = (LayoutParams) vh.imageview.getLayoutParams();
			lp.height = imgwidth;
			lp.width = imgwidth;
			vh.imageview.setLayoutParams(lp);
			vh.goods_signal_item_edit.setVisibility(View.GONE);
			arg1.setTag(vh);
		} else {
			vh = (ViewHolder) arg1.getTag();
		}
		vh.tv_title.setText(arr.get(pos).title);
		vh.tv_price.setText(arr.get(pos).price);
		vh.tv_discount.setText(arr.get(pos).discount);
		vh.tv_tbtm.setText(arr.get(pos).tbtm);
		vh.setImage(arr.get(pos).img);

		vh.layout.setOnClickListener(new ItemOnClick(pos));
		return arg1;
	}

	public class ViewHolder {
		LinearLayout layout;
		ImageView imageview;
		TextView tv_title;
		TextView tv_price;
		TextView tv_discount;
		TextView tv_tbtm;
		LinearLayout goods_signal_item_edit;

		/**
		 * Configures the shared bitmapUtils: a placeholder while loading, a fallback image on
		 * failure, 3 loader threads, a memory cache, a 60 s connect timeout and a 180 s read
		 * timeout.
		 */
		public ViewHolder() {
			Resources rs = GB.cx.getResources();

			bitmapUtils.configDefaultLoadFailedImage(rs
					.getDrawable(R.drawable.load_failed));
			bitmapUtils.configDefaultLoadingImage(rs
					.getDrawable(R.drawable.img_loading));
			bitmapUtils.configThreadPoolSize(3);
			bitmapUtils.configMemoryCacheEnabled(true);
			bitmapUtils.configDefaultConnectTimeout(60 * 1000);
			bitmapUtils.configDefaultReadTimeout(3 * 60 * 1000);
		}

		public void setImage(final String imgUrl) {
			// The display call runs later on the handler's thread, after the current bind has
			// returned.
			weak.get().handler.post(new Runnable() {
				@Override
				public void run() {
					bitmapUtils.display(imageview, imgUrl);
				}
			});
		}
	}

	public void setDate(ArrayList<CItemDetail> a) {
		// Stores the given list by reference, just as the two-argument constructor does.
		arr = a;
		notifyDataSetChanged();
	}

	public class ItemOnClick implements OnClickListener {
		private int pos;

		public ItemOnClick(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			// The checks run in order: a link containing the marker only shows a toast; a
			// non-empty link is opened as is; otherwise a non-empty iid, then a non-empty pid, is
			// put into GB.jumpurl_iid. If all are empty or null, nothing happens.
			if (arr.get(pos).link != null
					&& arr.get(pos).link.indexOf("mingri_no_jump.php") >= 0) {
				GB.toast("还没到时间呢！稍后再来吧...");
			} else if (arr.get(pos).link != null
					&& !arr.get(pos).link.equals("")) {

				if (arr.get(pos).link.equals(GB.site)
						|| arr.get(pos).link.equals(GB.siteB)
						|| arr.get(pos).link.equals(GB.siteurl)) {

				} else {
					Intent i = new Intent();
					i.putExtra("url", arr.get(pos).link);
					i.putExtra("iid", arr.get(pos).iid);
					i.putExtra("title", arr.get(pos).title);
					i.putExtra("titleUrl", arr.get(pos).link);
					i.putExtra("imageUrl", arr.get(pos).img);
					GB.openActivityAndRemainCurrent(BrowserActivity.class,
							i);
				}
			} else if (arr.get(pos).iid != null
					&& !arr.get(pos).iid.equals("")) {
				// Every "|iid|" in the template is replaced by the item's iid, and the result is
				// used both as the page url and as titleUrl.
				String url = GB.jumpurl_iid.replace("|iid|",
						arr.get(pos).iid);

				Intent i = new Intent();
				i.putExtra("url", url);
				i.putExtra("iid", arr.get(pos).iid);
				i.putExtra("title", arr.get(pos).title);
				i.putExtra("titleUrl", url);
				i.putExtra("imageUrl", arr.get(pos).img);
				GB.openActivityAndRemainCurrent(BrowserActivity.class, i);
			} else if (arr.get(pos).pid != null
					&& !arr.get(pos).pid.equals("")) {
				// pid uses the same template and is sent under the "iid" extra key.
				String url = GB.jumpurl_iid.replace("|iid|",
						arr.get(pos).pid);

				Intent i = new Intent();
				i.putExtra("url", url);
				i.putExtra("iid", arr.get(pos).pid);
				i.putExtra("title", arr.get(pos).title);
				i.putExtra("titleUrl", url);
				i.putExtra("imageUrl", arr.get(pos).img);
				GB.openActivityAndRemainCurrent(BrowserActivity.class, i);
			}
		}

	}

	/**
	 * Example with screen_width 720: 2% is 14.4, which gives int_margin 14 and margin 15. imgwidth
	 * is (720 - 15 - 30) / 2 = 337 after integer division, so two images plus three margins fit
	 * across. margin_left_right is 15 and margin_middle is 7.
	 */
	public void calculateWidth() {
		double margin_left_right_dp = GB.screen_width * 0.02;
		int int_margin = Double.valueOf(margin_left_right_dp).intValue();
		// 2% of the screen width, rounded up
		int margin = Double.valueOf(margin_left_right_dp > Double.valueOf(int_margin).doubleValue()
				? (int_margin + 1)
				: int_margin).intValue();
		imgwidth = (GB.screen_width - margin - 2 * margin) / 2;
		margin_left_right = margin;
		margin_middle = margin / 2;
	}
}
