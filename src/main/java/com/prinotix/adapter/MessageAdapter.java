/*
 * Backs a list of messages in which at most one row is expanded to show its content. The expanded
 * row's index lives in expandPos, where -1 means no row is expanded. Tapping a row's button goes
 * through BtnOnClick to setContentPos, whose notifyDataSetChanged makes the list call getView
 * again for the visible rows. If the expanded message has no content yet, the click asks the
 * shared GB.g_webview to load the message's readpath.
 */
package com.prinotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.MessageActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CMessageItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter{
	private WeakReference<MessageActivity> weak=null;
	
	public ArrayList<CMessageItem> arr=new ArrayList<CMessageItem>();

	public MessageAdapter(){
		
	}
	
	public MessageAdapter(MessageActivity mMessageActivity,ArrayList<CMessageItem> arrM){
		weak=new  WeakReference<MessageActivity>(mMessageActivity);
		
		// Keeps the caller's list itself, not a copy, so later changes the caller makes to it show
		// up on the next refresh.
		arr=arrM;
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
		ViewHolder vh=new ViewHolder();
		// Only a newly inflated row looks up its child views. A recycled row reuses the holder
		// stored in its tag, which works because every row comes from message_item.
		if(arg1==null){
			arg1=((LayoutInflater)GB.cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.message_item, null);
			
			vh.message_item_tv_time=(TextView)arg1.findViewById(R.id.message_item_tv_time);
			vh.message_item_tv_detail=(TextView)arg1.findViewById(R.id.message_item_tv_detail);
			vh.message_item_tv_content=(TextView)arg1.findViewById(R.id.message_item_tv_content);
			vh.message_item_view_btn=(ImageButton)arg1.findViewById(R.id.message_item_view_btn);
			
			arg1.setTag(vh);
		}else{
			vh=(ViewHolder)arg1.getTag();
		}
		
		// Both branches set time and title. The collapsed branch also blanks and hides the
		// content, because a recycled row may still hold text from an expanded row. Example: with
		// expandPos 2, only row 2 gets the up arrow and visible content.
		if(expandPos>=0&&expandPos == pos){
			vh.message_item_view_btn.setImageResource(R.drawable.coupon_vector_up);
			vh.message_item_tv_time.setText(arr.get(pos).time);
			vh.message_item_tv_detail.setText(arr.get(pos).title);
			vh.message_item_tv_content.setText(arr.get(pos).content);
			vh.message_item_tv_content.setVisibility(View.VISIBLE);
		}else{
			vh.message_item_view_btn.setImageResource(R.drawable.coupon_vector_down);
			vh.message_item_tv_time.setText(arr.get(pos).time);
			vh.message_item_tv_detail.setText(arr.get(pos).title);
			vh.message_item_tv_content.setText("");
			vh.message_item_tv_content.setVisibility(View.GONE);
		}
		
		// A new listener is attached on every bind, so the click acts on the position the row
		// shows now, not the one it showed before recycling.
		vh.message_item_view_btn.setOnClickListener(new BtnOnClick(pos));
		
		return arg1;
	}

	public class ViewHolder{
		TextView message_item_tv_time;
		TextView message_item_tv_detail;
		TextView message_item_tv_content;
		ImageButton message_item_view_btn;
	}
	
	public class BtnOnClick implements OnClickListener{
		int pos;
		public BtnOnClick(int pos){
			this.pos=pos;
		}
		@Override
		public void onClick(View view) {
			// Tapping the expanded row collapses it. Tapping any other row moves the expansion
			// there, and since only one index is stored, the old row collapses.
			if(pos==expandPos){
				setContentPos(-1);
			}else{
				setContentPos(pos);
				// content not loaded yet: fetch it through the shared webview
				if(arr.get(pos).content==null||arr.get(pos).content.equals("")){
					GB.g_webview.loadUrl(arr.get(pos).readpath);
				}
			}
		}
	}
	
	/**
	 * Not reset by setArrayDate, so after the list is swapped the same index stays expanded.
	 */
	private int expandPos=-1;
	public void setContentPos(int pos){
		expandPos=pos;
		notifyDataSetChanged();// 刷新ListView
	}
	
	public void setArrayDate(ArrayList<CMessageItem> arrM){
		arr=arrM;
		notifyDataSetChanged();// 刷新ListView
	}
}
