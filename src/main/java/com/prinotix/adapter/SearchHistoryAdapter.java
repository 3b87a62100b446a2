/*
 * Lists saved search keywords read from the SearchHistoryKeyWords table in GB.db. They load once
 * on construction and reload, optionally filtered by substring, through setExceptive. Tapping a
 * row copies its keyword into the activity's key word field and performs a click on the search
 * button, so the search runs through the activity's own button handler. The activity's header and
 * footer are shown when there are rows and hidden when there are none.
 */
package com.prinotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.SearchActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.table.SearchHistoryKeyWords;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {
	public ArrayList<String> arr = new ArrayList<String>();
	private WeakReference<SearchActivity> weak;

	public SearchHistoryAdapter(SearchActivity context) {
		weak = new WeakReference<SearchActivity>(context);

		List<SearchHistoryKeyWords> list = null;
		int size = 0;
		// A failed query leaves the list empty and is not passed on to the caller.
		try {
			list = GB.db.findAll(Selector
					.from(SearchHistoryKeyWords.class));
			size = (list == null) ? 0 : list.size();// 表还不存在时为 null
			arr.clear();
			for (int i = 0; i < size; i++) {
				arr.add(list.get(i).getKeyWord());
			}
		} catch (DbException e) {
			arr.clear();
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
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder vh = new ViewHolder();
		if (convertView == null) {
			convertView = ((LayoutInflater) GB.cx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.search_history_keyword_item, null);

			vh.tv = (TextView) convertView
					.findViewById(R.id.search_history_keyword_item_textview);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		vh.tv.setText(arr.get(pos));
		// The listener captures pos at bind time, so a recycled row always reports the keyword it
		// now shows.
		convertView.setOnClickListener(new ItemClickListener(pos));

		// Visibility is switched on when the last row is bound (pos + 1 == count, for example pos
		// 4 of 5 rows).
		if (getCount() > 0 && pos + 1 == getCount()) {// 头部
			weak.get().header.setVisibility(View.VISIBLE);
			weak.get().footer.setVisibility(View.VISIBLE);
		} else if(getCount() == 0){
			weak.get().header.setVisibility(View.GONE);
			weak.get().footer.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView tv;
	}

	/**
	 * k must not be null, because k.equals is called on it. An empty k loads every keyword;
	 * otherwise LIKE with % on both sides matches k anywhere in the keyword, so "shoe" matches
	 * "red shoes".
	 */
	public void setExceptive(String k) {
		List<SearchHistoryKeyWords> list = null;
		int size = 0;
		try {
			if(k.equals("")){
				list = GB.db.findAll(Selector
						.from(SearchHistoryKeyWords.class));
			}else{
				list = GB.db.findAll(Selector
						.from(SearchHistoryKeyWords.class).where(
								WhereBuilder.b("keyword", "LIKE", "%" + k + "%")));
			}
			size = (list == null) ? 0 : list.size();// 表还不存在时为 null
			arr.clear();
			for (int i = 0; i < size; i++) {
				arr.add(list.get(i).getKeyWord());
			}
		} catch (DbException e) {
			arr.clear();
		}
		// ListView never calls getView for an empty list, so this is where the header and footer
		// get hidden after a filter that finds nothing.
		notifyDataSetChanged();
		if (getCount() == 0) {// 头部
			weak.get().header.setVisibility(View.GONE);
			weak.get().footer.setVisibility(View.GONE);
		} else {
			weak.get().header.setVisibility(View.VISIBLE);
			weak.get().footer.setVisibility(View.VISIBLE);
		}
	}

	public class ItemClickListener implements OnClickListener {
		private int pos = 0;

		public ItemClickListener(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			// The field is filled before the click so the search handler reads this keyword.
			weak.get().search_header_key_word.setText(arr.get(pos));
			weak.get().search_header_search_btn.performClick();
		}
	}
}
