/*
 * Loads a paged grid of items scraped from HTML pages into a pull-to-refresh grid, with a loading
 * wheel and a message panel as the other two visible states. The string list passed to newInstance
 * supplies the URL template and the CSS selectors. getDate fetches one page, parseJson turns it
 * into CJifenDetail entries appended to items, and the adapter shows items. Pulling down clears
 * items and restarts at page 1, while pulling up requests the next page.
 */
package com.prinotix.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.prinotix.adapter.JifenShopAdapter;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.JifenShopActivity;
import com.prinotix.juanpi013.R;
import com.prinotix.object.CJifenDetail;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JifenContentFrame extends Fragment {
	public PullToRefreshGridView gridview;
	public LinearLayout jifen_shop_view_middle_loading_parent;
	public LinearLayout jifen_shop_view_msg_parent;
	public ProgressWheel jifen_shop_view_middle_loading;
	public TextView jifen_shop_view_msg;
	/**
	 * Next page to request. It starts at 1, is reset to 1 by a pull-down and is incremented only
	 * in the success callback, so a failed request retries the same page on the next pull-up.
	 */
	public int page=1;

	public static final int REFRESH_ACTION_PULL_DOWN_TO_REFRESH = 1;
	public static final int REFRESH_ACTION_PULL_UP_TO_REFRESH = 2;
	public int refresh_state = 0;// 1 表示下拉刷新，2表示上拉刷新

	/**
	 * Configuration strings from the arguments: index 1 is the page URL template, index 2 the
	 * selector for each item, and indexes 3 to 6 the image, title, price and link selectors inside
	 * an item.
	 */
	public ArrayList<String> array = null;
	
	/**
	 * Stores the list in the arguments bundle under "arraylist" so onCreate can read it back, also
	 * when the system recreates the fragment.
	 */
	public static JifenContentFrame newInstance(ArrayList<String> item) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("arraylist", item);

		JifenContentFrame contentFragment = new JifenContentFrame();
		contentFragment.setArguments(bundle);
		return contentFragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		if (bundle != null) {
			array = bundle.getStringArrayList("arraylist");
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume starts in the waiting state and then takes one of three cases. With nothing
		// loaded, it fetches the current page. With items loaded but the adapter empty, it hands
		// items to the adapter. Otherwise the adapter already holds data and is only told to
		// redraw.
		hideMsg();
		hideGridView();
		showWaiting();

		if (items.size() == 0) {
			getDate();
		} else {
			if (items.size() > 0 && adapter.arr.size() == 0) {
				hideMsg();
				hideWaiting();
				showGridView();
				adapter.setDate(items);
			} else {
				if (adapter.arr.size() > 0) {
					hideMsg();
					hideWaiting();
					showGridView();
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.jifen_shop_view, null);
		gridview = (PullToRefreshGridView) view
				.findViewById(R.id.jifen_shop_view_refresh_gridview);
		jifen_shop_view_middle_loading_parent=(LinearLayout)view.findViewById(R.id.jifen_shop_view_middle_loading_parent);
		jifen_shop_view_msg_parent=(LinearLayout)view.findViewById(R.id.jifen_shop_view_msg_parent);
		jifen_shop_view_middle_loading = (ProgressWheel) view
				.findViewById(R.id.jifen_shop_view_middle_loading);

		gridview.setMode(PullToRefreshBase.Mode.BOTH);

		gridview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Clearing items before the fetch makes parseJson see a size of 0 and build a
				// fresh adapter instead of appending.
				items.clear();
				page=1;
				getDate();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				getDate();
			}
		});

		return view;
	}

	public ArrayList<CJifenDetail> items = new ArrayList<CJifenDetail>();
	public Handler handler = new Handler();
	public JifenShopAdapter adapter;

	public void getDate() {
		String url = "";
		
		// The first argument is the xUtils connection timeout in milliseconds (300000, five
		// minutes), and the user agent comes from GB.
		HttpUtils http = new HttpUtils(300000,GB.user_agent);	
		// "|page|" in the configured url is replaced by the page number
		url=array.get(1).replace("|page|", page+"");
		
		http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						parseJson(responseInfo.result);
						page++;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						gridview.onRefreshComplete();
						hideGridView();
						hideWaiting();
						showMsg();
					}

				});
	}

	public void parseJson(String htmlstr) {
		try {
			// GB.site is the base URI, which lets the abs: attribute prefix below resolve relative
			// src and href values into absolute URLs.
			Document doc = Jsoup.parse(htmlstr, GB.site);
			Elements es = doc.select(array.get(2));

			// Item count before this page is appended; 0 means the first page, or a list just
			// cleared by a pull-down.
			int osize = items.size();

			if (es.size() > 0) {
				for (Element ele : es) {
					CJifenDetail item = new CJifenDetail();

					// get(0) throws when an item has no match for a selector, which ends in the
					// catch block and shows the message instead of the grid.
					item.img = ele.select(array.get(3)).get(0).attr("abs:src");
					item.title = ele.select(array.get(4)).get(0).text();
					item.price = ele.select(array.get(5)).get(0).text();
					item.link = ele.select(array.get(6)).get(0).attr("abs:href");
					item.link=item.link.replace(JifenShopActivity.old_str, JifenShopActivity.new_str);

					items.add(item);
				}
			} else {
				// No matches on an empty list leaves nothing to show, so the message panel
				// replaces the grid. No matches after earlier pages falls through and keeps the
				// existing items.
				if (osize == 0) {
					items.clear();

					gridview.onRefreshComplete();
					hideGridView();
					hideWaiting();

					showMsg();
					return;
				}
			}

			if (osize == 0) {
				adapter = new JifenShopAdapter(this, items);
				gridview.setAdapter(adapter);
			} else {
				adapter.setDate(items);
			}

			gridview.onRefreshComplete();

			hideMsg();
			hideWaiting();
			showGridView();
		} catch (Exception e) {
			gridview.onRefreshComplete();
			hideGridView();
			hideWaiting();
			showMsg();
		}
	}

	public void showWaiting() {
		if (jifen_shop_view_middle_loading.getVisibility() == View.GONE) {
			jifen_shop_view_middle_loading_parent.setVisibility(View.VISIBLE);
			jifen_shop_view_middle_loading.setVisibility(View.VISIBLE);
			jifen_shop_view_middle_loading.spin();
		}
	}

	public void hideWaiting() {
		if (jifen_shop_view_middle_loading.getVisibility() == View.VISIBLE) {
			jifen_shop_view_middle_loading.stopSpinning();
			jifen_shop_view_middle_loading.setVisibility(View.GONE);
			jifen_shop_view_middle_loading_parent.setVisibility(View.GONE);
		}
	}

	public void showMsg() {
		jifen_shop_view_msg_parent.setVisibility(View.VISIBLE);
	}

	public void hideMsg() {
		jifen_shop_view_msg_parent.setVisibility(View.GONE);
	}

	public void showGridView() {
		gridview.setVisibility(View.VISIBLE);
	}

	public void hideGridView() {
		gridview.setVisibility(View.GONE);
	}
}
