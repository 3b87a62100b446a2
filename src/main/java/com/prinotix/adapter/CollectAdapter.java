/*
 * Shows the user's collected goods as items with square images, in either a browse mode or an edit
 * mode. In browse mode a tap opens the item in BrowserActivity, using its link, or else a URL
 * built from its iid or pid. In edit mode a delete button sends a removal request through
 * JavaScript in the shared WebView and removes the entry from GB.collectItems. The owning
 * CollectActivity is held weakly and supplies the UI handler, the unlike endpoint and the
 * empty-state views. Sizes are computed from GB.screen_width when the adapter is built.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.CollectActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CItemDetail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CollectAdapter extends BaseAdapter{
	
	/**
	 * imgwidth is the side of each square image; the margins are computed with it, but only
	 * imgwidth is read in this class.
	 */
	private int imgwidth,margin_left_right,margin_middle;
	private BitmapUtils bitmapUtils = new BitmapUtils(GB.cx);
	/**
	 * The weak reference keeps the adapter from holding the activity in memory. setImage and
	 * ItemDelClick dereference it without a null check, so both need the activity to still be
	 * alive.
	 */
	private WeakReference<CollectActivity> weak;
	public ArrayList<CItemDetail> arr = new ArrayList<>();
	private boolean isedit = false;
	
	public CollectAdapter(CollectActivity context) {
		calculateWidth();
		weak = new WeakReference<>(context);
	}
	
	public CollectAdapter(CollectActivity context, ArrayList<CItemDetail> arr) {
		calculateWidth();
		weak = new WeakReference<CollectActivity>(context);
		this.arr = arr;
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
		// A new holder is built on every call, even when the view is recycled, and its constructor
		// reconfigures the shared bitmapUtils each time.
		ViewHolder viewHolder = new ViewHolder();
        if (convertView == null){
		   LayoutInflater inflater = (LayoutInflater) GB.cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   convertView = inflater.inflate(R.layout.goods_signal_item, null);
           viewHolder.goods_signal_item_edit = (LinearLayout) convertView.findViewById(R.id.goods_signal_item_edit);
           viewHolder.goods_signal_item_del_btn = (ImageView) convertView.findViewById(R.id.goods_signal_item_del_btn);
           viewHolder.goods_signal_item_all_parent = (FrameLayout) convertView.findViewById(R.id.goods_signal_item_all_parent);
		   viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.goods_signal_item_container);
		   viewHolder.imageview = (ImageView)convertView.findViewById(R.id.goods_signal_item_img);
		   viewHolder.tv_title  = (TextView) convertView.findViewById(R.id.goods_signal_item_title);
		   viewHolder.tv_price  = (TextView) convertView.findViewById(R.id.goods_signal_item_price);
		   viewHolder.tv_discount  = (TextView) convertView.findViewById(R.id.goods_signal_item_discount);
		   viewHolder.tv_tbtm  = (TextView) convertView.findViewById(R.id.goods_signal_item_tmtb);
		   // The strike-through is set only when the view is first inflated, because the paint
		   // flag stays on the TextView when the view is recycled.
		   viewHolder.tv_discount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		   LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.imageview.getLayoutParams();
		   params.height = imgwidth;
		   params.width = imgwidth;
		   viewHolder.imageview.setLayoutParams(params);
		   convertView.setTag(viewHolder);
		} else
		  viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.tv_title.setText(arr.get(position).title);
        viewHolder.tv_price.setText(arr.get(position).price);
        viewHolder.tv_discount.setText(arr.get(position).discount);
        viewHolder.tv_tbtm.setText(arr.get(position).tbtm);
        viewHolder.setImage(arr.get(position).img);
        if(this.isedit){
        	viewHolder.goods_signal_item_edit.setVisibility(View.VISIBLE);
        	// The edit overlay is sized to the same square as the image, so it covers the picture
        	// exactly.
        	FrameLayout.LayoutParams param=(FrameLayout.LayoutParams)viewHolder.goods_signal_item_edit.getLayoutParams();
        	param.width = imgwidth;
        	param.height = imgwidth;
        	viewHolder.goods_signal_item_edit.setLayoutParams(param);
        	// A new listener is attached on each bind and captures the current position, since a
        	// recycled view may now show a different item.
        	viewHolder.goods_signal_item_del_btn.setOnClickListener(new ItemDelClick(position));
        } else {
		   viewHolder.layout.setOnClickListener(new ItemOnClick(position));
		   viewHolder.goods_signal_item_edit.setVisibility(View.GONE);
        }
		return convertView;
	}
	
	public class ViewHolder {
		LinearLayout layout;
		LinearLayout goods_signal_item_edit;
		FrameLayout goods_signal_item_all_parent;
 	    ImageView imageview;
 	    ImageView goods_signal_item_del_btn;
		TextView tv_title,tv_price,tv_discount,tv_tbtm;
		public ViewHolder() {
			Resources rs = GB.cx.getResources();
			bitmapUtils.configDefaultLoadFailedImage(rs.getDrawable(R.drawable.load_failed));
			bitmapUtils.configDefaultLoadingImage(rs.getDrawable(R.drawable.img_loading));
			bitmapUtils.configThreadPoolSize(3);
			bitmapUtils.configMemoryCacheEnabled(true);
			bitmapUtils.configDefaultConnectTimeout(60*1000);
			bitmapUtils.configDefaultReadTimeout(180*1000);
		}
		public void setImage(final String img) {
        	// The load is posted through the activity's handler instead of running inline; it
        	// needs weak.get() to be non-null.
        	weak.get().handler.post(new Runnable() {
				@Override
				public void run() {
					bitmapUtils.display(imageview, img);
				}
			});
		}
	}
	
	public class ItemOnClick implements OnClickListener {
		private int pos;
		public ItemOnClick(int pos) {
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			// The checks run in this order: a link containing "mingri_no_jump.php" only shows a
			// toast; then a non-empty link is used; then iid; then pid. If all of these are empty,
			// the tap does nothing.
			if(arr.get(pos).link!=null && arr.get(pos).link.indexOf("mingri_no_jump.php")>=0) {
				GB.toast("还没到时间呢！稍后再来吧...");
			} else
            if(arr.get(pos).link!=null && !arr.get(pos).link.equals("")) {
			  //有link的,则直接跳转
			  Intent intent = new Intent();
		      intent.putExtra("url",arr.get(pos).link);
		      intent.putExtra("iid",arr.get(pos).pid);
		      intent.putExtra("title",arr.get(pos).title);
		      intent.putExtra("titleUrl",arr.get(pos).link);
		      intent.putExtra("imageUrl",arr.get(pos).img);
			  GB.openActivityAndRemainCurrent(BrowserActivity.class,intent);
            } else 
			if(arr.get(pos).iid!=null && !arr.get(pos).iid.equals("")) {
			  //有iid字段的,用iid拼接跳转
			  String url = GB.jumpurl_iid.replace("|iid|",arr.get(pos).iid);
			  Intent intent = new Intent();
		      intent.putExtra("url",url);
		      intent.putExtra("iid",arr.get(pos).iid);
		      intent.putExtra("title",arr.get(pos).title);
		      intent.putExtra("titleUrl",url);
		      intent.putExtra("imageUrl",arr.get(pos).img);
			  GB.openActivityAndRemainCurrent(BrowserActivity.class,intent);
			} else {
			  //用pid字段拼接跳转
			  if(arr.get(pos).pid!=null && !arr.get(pos).pid.equals("")) {
				// The pid is put into the same template and is also sent as the "iid" extra.
				String url = GB.jumpurl_iid.replace("|iid|",arr.get(pos).pid);
				Intent intent = new Intent();
			    intent.putExtra("url",url);
		        intent.putExtra("iid",arr.get(pos).pid);
		        intent.putExtra("title",arr.get(pos).title);
		        intent.putExtra("titleUrl",url);
		        intent.putExtra("imageUrl",arr.get(pos).img);
			    GB.openActivityAndRemainCurrent(BrowserActivity.class,intent);
			  }
			}
		}
	}
	
	public class ItemDelClick implements OnClickListener {
		private int pos;
		public ItemDelClick(int pos) {
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			//发送请求删除该项收藏
		    String url = weak.get().cjson.unlike_link;
			// Both values are escaped so that quotes, backslashes or newlines cannot end the
			// single-quoted literals early. The success callback is empty, so the server's reply
			// is never checked, and the item is removed locally right away.
			String jsstr = "$.ajax({url:'"+escapeJs(url)+"',type:'POST',data:{pid:'"+escapeJs(arr.get(pos).pid)+"'},dataType:'json',success:function(result){}});";
		    GB.g_webview.loadUrl("javascript:"+jsstr);
		    //移除该项收藏的内容
		    GB.collectItems.remove(pos);
		    CollectAdapter.this.notifyDataSetChanged();
		    // Once the last item is gone, the grid is hidden and the no-result view is shown.
		    if(GB.collectItems.size()==0) {
		    	weak.get().hideGridView();
		    	weak.get().hideWaiting();
		    	weak.get().showNoResult();
		    }
		}
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		// A null value passes through unchanged, and string concatenation then writes it into the
		// script as the text null.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * This keeps the given list object itself, without copying it, and redraws.
	 */
	public void setDate(ArrayList<CItemDetail> array) {
		this.arr = array;
		this.notifyDataSetChanged();
	}
	
	/**
	 * The margin is 2% of the screen width, rounded up. For 1080 px: 21.6 becomes 22, and imgwidth
	 * = (1080 - 22 - 2*22)/2 = 507. The margin is counted once as the middle gap and twice for the
	 * two outer edges of the two columns.
	 */
	public void calculateWidth() {
		double margin_left_right_dp = 2*0.01*GB.screen_width;
	    int int_margin = Double.valueOf(margin_left_right_dp).intValue();
		Double doubleValue = Integer.valueOf(int_margin).doubleValue();
		// This rounds up by hand: any fraction lost by intValue adds one pixel.
		if (margin_left_right_dp>doubleValue)
			int_margin += 1;
		int margin_middle_dp = int_margin;
	    imgwidth = (GB.screen_width - margin_middle_dp - 2*int_margin)/2;
	    this.margin_left_right = int_margin;
	    this.margin_middle = margin_middle_dp/2;
	}
	
	/**
	 * Every visible row is rebound so that the edit overlay and the click listeners switch modes.
	 */
	public void setIsEdit(boolean isedit) {
		this.isedit = isedit;
		notifyDataSetChanged();
	}
	
}
