/*
 * Lists CJifenItems records as a vertical timeline with score, event and time, and uses the last
 * position as an end-of-list marker instead of that entry's own data. Each view is inflated once
 * and its children are cached in a ViewHolder tag. The last-row branch and the normal branch each
 * set every piece of state the other changes.
 */
package com.prinotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CJifenItems;

import java.util.ArrayList;

public class JifenAdapter extends BaseAdapter{
	private ArrayList<CJifenItems> arr;
	public JifenAdapter(ArrayList<CJifenItems> arr){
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
		// This holder is used only when a new view is inflated; on recycle it is replaced by the
		// tag.
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = ((LayoutInflater) GB.cx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.jifen_item, null);
			
			viewHolder.jifen_item_img_parent = (FrameLayout) convertView.findViewById(R.id.jifen_item_img_parent);
			viewHolder.jifen_item_iv = (ImageView) convertView.findViewById(R.id.jifen_item_iv);
			viewHolder.jifen_item_red_text_parent =(LinearLayout) convertView.findViewById(R.id.jifen_item_red_text_parent);
			viewHolder.jifen_item_text_score = (TextView) convertView.findViewById(R.id.jifen_item_text_score);
			viewHolder.jifen_item_text_event = (TextView) convertView.findViewById(R.id.jifen_item_text_event);
			viewHolder.jifen_item_text_time = (TextView) convertView.findViewById(R.id.jifen_item_text_time);
			viewHolder.jifen_item_text_nomore = (TextView) convertView.findViewById(R.id.jifen_item_text_nomore);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// With 5 entries, positions 0–3 show their data and position 4 shows the marker, so the
		// last entry's own fields are never displayed. An empty list has a count of 0, so this is
		// never reached.
		if (position==getCount()-1) {
			// Hides the time and the red text group, shows the "no more" label and switches the
			// axis image to grey.
			viewHolder.jifen_item_text_nomore.setVisibility(View.VISIBLE);
			viewHolder.jifen_item_text_time.setVisibility(View.GONE);
			viewHolder.jifen_item_red_text_parent.setVisibility(View.GONE);
			viewHolder.jifen_item_iv.setBackgroundResource(R.drawable.grey_time_axis);
			// The texts are cleared as well as hidden, so no previous row's values remain in the
			// recycled view.
			viewHolder.jifen_item_text_score.setText("");
			viewHolder.jifen_item_text_event.setText("");
			viewHolder.jifen_item_text_time.setText("");
		}else {
			// Restores every visibility and the red axis image, because this view may previously
			// have been used for the last row.
			viewHolder.jifen_item_text_nomore.setVisibility(View.GONE);
			viewHolder.jifen_item_text_time.setVisibility(View.VISIBLE);
			viewHolder.jifen_item_red_text_parent.setVisibility(View.VISIBLE);
			viewHolder.jifen_item_iv.setBackgroundResource(R.drawable.red_time_axis);
			viewHolder.jifen_item_text_score.setText(arr.get(position).score);
			viewHolder.jifen_item_text_event.setText(arr.get(position).event);
			viewHolder.jifen_item_text_time.setText(arr.get(position).time);
		}
		return convertView;
	}
	public class ViewHolder{
		ImageView jifen_item_iv;
		FrameLayout jifen_item_img_parent;
		LinearLayout jifen_item_red_text_parent	;
		TextView jifen_item_text_score;
		TextView jifen_item_text_event;
		TextView jifen_item_text_time;
		TextView jifen_item_text_nomore;
	}
}
