/*
 * Backs a two-column waterfall RecyclerView of feed entries for one subcategory tab. Each entry is
 * a list of strings: image URL at index 0, title at 1, avatar URL at 3 and user name at 4. The
 * starting data is a shallow clone of the activity's subCategoryItems list for titleNum.
 * insertDate appends clones and reports the inserted range, and clearDate empties the list and
 * reports the removed range. Every item view shares one click handler, which reads the entry
 * stored as the view's tag and passes it to the registered OnRecyclerViewItemClickListener.
 */
package com.prinotix.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.prinotix.base.PubuFragmentBaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.ui.CircleImageView;
import com.prinotix.ui.PubuContentFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Dynamic2Adapter extends RecyclerView.Adapter<Dynamic2Adapter.ViewHolder> implements View.OnClickListener{
	private BitmapUtils bitmapUtils = new BitmapUtils(GB.cx);
	private OnRecyclerViewItemClickListener mOnItemClickListener = null;
	private WeakReference<PubuContentFrame> weak;
	private WeakReference<PubuFragmentBaseActivity> weakActivity;
	private int imgwidth,margin_left_right,margin_middle,titleNum;
	public ArrayList<ArrayList<String>> array;

	public Dynamic2Adapter(PubuContentFrame context, PubuFragmentBaseActivity activity, int titleNum) {
		this.weak = new WeakReference<>(context);
		this.weakActivity = new WeakReference<>(activity);
		// clone copies only the outer list, so the inner lists stay shared with the activity.
		// weakActivity.get() is used without a check, so the activity must be alive when the
		// adapter is built.
		this.array = (ArrayList<ArrayList<String>>) weakActivity.get().subCategoryItems.get(titleNum).clone();
		this.titleNum = titleNum;
		calculateWidth();
		bitmapUtils.configDefaultLoadFailedImage(GB.cx.getResources().getDrawable(R.drawable.load_failed));
		bitmapUtils.configDefaultLoadingImage(GB.cx.getResources().getDrawable(R.drawable.img_loading));
		bitmapUtils.configThreadPoolSize(3);
		bitmapUtils.configMemoryCacheEnabled(true);
		bitmapUtils.configDefaultConnectTimeout(60*1000);
		bitmapUtils.configDefaultReadTimeout(180*1000);
	}
	
	public ArrayList<ArrayList<String>> getItems() {
		// If the list is null, an empty one is created, so getItemCount returns zero instead of
		// failing.
		if (array==null) {
			array=new ArrayList<ArrayList<String>>();
		}
		return array;
	}
	
	public void setItems(ArrayList<ArrayList<String>> items) {
		// Clearing empties the old list object, and any caller still holding it from getItems sees
		// that too. No change notification is sent here.
		this.array.clear();
		this.array = null;
		this.array = (ArrayList<ArrayList<String>>) items.clone();
	}

	public void resetDate() {
	}
	
	public void clearDate() {
		int count = this.array.size();
		if (count>0) {
		  this.array.clear();
		  notifyItemRangeRemoved(0, count);
		}
	}
	
	public void insertDate(ArrayList<ArrayList<String>> arr) {
		int count = arr.size();
		if (count>0){
            for(int i=0;i<count;i++) {
        	  this.array.add((ArrayList<String>) arr.get(i).clone());
            }
	        // The range starts at the old size: with 10 existing entries and 4 new ones, it
	        // reports start 10 and count 4.
	        this.notifyItemRangeInserted(this.array.size() - count, count);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pubu_item, viewGroup, false);
	    ViewHolder vh = new ViewHolder(view);
	    // The adapter itself handles every tap. It finds the entry through the tag set in
	    // onBindViewHolder rather than through a position.
	    view.setOnClickListener(this);
		return vh;
	}
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// getItem returns null for a position past the end, and the bind is then skipped.
		ArrayList<String> s_item = getItem(position);
		if (s_item != null) {
		  LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) holder.layout2.getLayoutParams();
		  params1.leftMargin = margin_left_right;
		  params1.rightMargin = margin_left_right;
		  params1.topMargin = margin_left_right;
		  // The bottom margin is zero, so the vertical gap between cards comes only from the top
		  // margins.
		  params1.bottomMargin = 0;
		  // onClick reads this tag back to find which entry was tapped.
		  holder.itemView.setTag(s_item);
		  bitmapUtils.display(holder.dynamic_image, s_item.get(0));
		  holder.dynamic_title.setText(s_item.get(1));
		  bitmapUtils.display(holder.dynamic_userimg, s_item.get(3));
		  holder.dynamic_username.setText(s_item.get(4));
		}
	}

	@Override
	public int getItemCount() {
		return getItems().size();
	}

	public ArrayList<String> getItem(int position) {
        if (position < getItemCount()) {
            return getItems().get(position);
        }
        return null;
    }
	
    public static class ViewHolder extends RecyclerView.ViewHolder {
    	LinearLayout layout2;
    	ImageView dynamic_image;
    	CircleImageView dynamic_userimg;
    	TextView dynamic_title,dynamic_username;
    	/**
    	 * The holder keeps its own copy of the sizes, computed with the same formula as the
    	 * adapter; only imgwidth is used here.
    	 */
    	int imgwidth,margin_left_right,margin_middle;
        public ViewHolder(View itemView) {
            super(itemView);
            calculateWidth();
    		dynamic_image = (ImageView) itemView.findViewById(R.id.pubu_item_img2);
    		dynamic_title = (TextView) itemView.findViewById(R.id.pubu_item_title2);
    		dynamic_userimg = (CircleImageView) itemView.findViewById(R.id.pubu_item_userimg);
    		dynamic_username = (TextView) itemView.findViewById(R.id.pubu_item_username);
    		layout2 = (LinearLayout) itemView.findViewById(R.id.pubu_item_linearlayout2);
    		ViewGroup.LayoutParams lp = dynamic_image.getLayoutParams();
		    lp.width = imgwidth;
		    // The width is fixed to the column and the height follows the image; below, the height
		    // is capped at six times the width.
		    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dynamic_image.setLayoutParams(lp);
			dynamic_image.setMaxWidth(imgwidth);
			dynamic_image.setMaxHeight(imgwidth*6);
        }
        public void calculateWidth() {
    		// The margin is 1.3% of the screen width, rounded up. For 1080 px: 14.04 becomes 15,
    		// and imgwidth = (1080 - 15 - 30)/2 = 517.
    		double margin_left_right_dp = 2*0.0065*GB.screen_width;
    	    int int_margin = Double.valueOf(margin_left_right_dp).intValue();
    		Double doubleValue = Integer.valueOf(int_margin).doubleValue();
    		if (margin_left_right_dp>doubleValue)
			    int_margin += 1;
    		int margin_middle_dp = int_margin;
    	    imgwidth = (GB.screen_width - margin_middle_dp - 2*int_margin)/2;
    	    this.margin_left_right = int_margin;
    	    this.margin_middle = margin_middle_dp/2;
        }
    }
    
	@Override
	public void onClick(View v) {
	    if (mOnItemClickListener != null) {
	        // The tag holds the entry bound to this view. Nothing happens when no listener is
	        // registered.
	        mOnItemClickListener.onClick(v, (ArrayList<String>)v.getTag());
	    }
	}

	public interface OnRecyclerViewItemClickListener {
		void onClick(View view, ArrayList<String> data);
	}

	public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}
	
	/**
	 * This gives the same results as ViewHolder.calculateWidth. margin_left_right is what
	 * onBindViewHolder applies to each card.
	 */
	public void calculateWidth() {
		double margin_left_right_dp = 2*0.0065*GB.screen_width;
	    int int_margin = Double.valueOf(margin_left_right_dp).intValue();
		Double doubleValue = Integer.valueOf(int_margin).doubleValue();
		if (margin_left_right_dp>doubleValue)
	      int_margin += 1;
		int int_margin_dp = int_margin;
	    this.imgwidth = (GB.screen_width - int_margin_dp - 2*int_margin)/2;
	    this.margin_left_right = int_margin;
	    this.margin_middle = int_margin_dp/2;
	}
	
}
