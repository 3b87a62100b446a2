/*
 * Tests the search screen, where the header button reads 搜索 once the field has text. Searching
 * shows a product grid paged by pull-up, and each keyword is saved to history once; the tests also
 * cover the no-result image and cancel. Other tests call parseJson with HTML directly, and stop
 * the site to check that failed requests end refreshing and loading. Tests reach the screen
 * through open(), which runs initApp only when GB is not yet initialized.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.SearchActivity;
import com.prinotix.juanpi013.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** 搜索: 关键词 -> 商品网格 (上拉翻页), 搜索历史, 无结果, 取消 */
public class SearchTest extends SiteTest {

	@Test
	public void keywordListsProductsPagedByPullUp() {
		SearchActivity s = open();
		search(s, "夏季");
		GridView grid = s.activity_search_gridview.getRefreshableView();
		waitFor(() -> grid.getChildCount() > 0);
		assertEquals(View.VISIBLE, s.activity_search_gridview_parent.getVisibility());
		assertEquals(View.GONE, s.activity_search_history_listview_parent.getVisibility());
		// The first page holds 10 items.
		assertEquals(10, grid.getCount());
		assertEquals("夏季碎花连衣裙", text(grid.getChildAt(0), R.id.goods_signal_item_title));
		assertEquals("39.90", text(grid.getChildAt(0), R.id.goods_signal_item_price));
		assertEquals("天猫", text(grid.getChildAt(0), R.id.goods_signal_item_tmtb));

		// Pull-up paging calls the private listener directly; the pages add 10 and then 4, giving
		// 10, 20 and 24.
		PullToRefreshBase.OnRefreshListener2<GridView> pull = ReflectionHelpers.getField(s.activity_search_gridview, "mOnRefreshListener2");
		pull.onPullUpToRefresh(s.activity_search_gridview);
		waitFor(() -> grid.getCount() == 20);
		pull.onPullUpToRefresh(s.activity_search_gridview);
		waitFor(() -> grid.getCount() == 24);
	}

	@Test
	public void historySavedOnceFilteredAndCleared() {
		SearchActivity s = open();
		// History is empty at the start.
		assertEquals(Arrays.asList(), history(s));
		search(s, "连衣裙");
		waitFor(() -> s.activity_search_gridview.getRefreshableView().getCount() == 4);
		s.search_header_cancel.performClick();
		// Cancel after results clears the keyword and shows history again, now holding the one
		// search.
		assertEquals(Arrays.asList("连衣裙"), history(s));

		// 点历史记录再搜一次: 不重复保存
		rows(s.history_listview).get(0).performClick();
		waitFor(() -> s.activity_search_gridview.getRefreshableView().getCount() == 4);
		s.search_header_cancel.performClick();
		search(s, "充电宝");
		waitFor(() -> s.activity_search_gridview.getRefreshableView().getCount() == 4);
		s.search_header_cancel.performClick();
		assertEquals(Arrays.asList("连衣裙", "充电宝"), history(s));

		// 输入时筛选
		s.search_header_key_word.setText("充");
		// Typing filters the history rows by the text: 充 keeps only 充电宝, and clearing the field
		// shows both again.
		assertEquals(Arrays.asList("充电宝"), history(s));
		s.search_header_key_word.setText("");
		assertEquals(2, history(s).size());

		// 清空: 下次打开也没有
		s.footer.findViewById(R.id.search_history_clear_all).performClick();
		// Clear all empties the list, and a newly opened screen shows none, so the clear is
		// stored.
		assertEquals(Arrays.asList(), history(s));
		assertEquals(Arrays.asList(), history(open()));
	}

	@Test
	public void emptyKeywordNoMatchAndCancel() {
		SearchActivity s = open();
		// A blank keyword still turns the button into 搜索, but no search runs: history stays shown,
		// no spinner appears and nothing is saved.
		search(s, "   ");
		assertEquals(View.VISIBLE, s.activity_search_history_listview_parent.getVisibility());
		assertEquals(View.GONE, s.activity_search_middle_loading_parent.getVisibility());
		assertEquals(Arrays.asList(), history(s));

		search(s, "xyz");
		// A keyword with no matches shows the no-result image instead of the grid.
		waitFor(() -> s.activity_search_no_result_img_parent.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, s.activity_search_gridview_parent.getVisibility());

		// 清除: 回到历史记录; 再点 "取消": 关闭
		s.search_header_cancel.performClick();
		// Cancel while results are shown clears the field and returns to history; with the field
		// empty the button reads 取消 and closes the screen.
		assertEquals("", s.search_header_key_word.getText().toString());
		assertEquals(View.GONE, s.activity_search_no_result_img_parent.getVisibility());
		assertEquals(View.VISIBLE, s.activity_search_history_listview_parent.getVisibility());
		assertEquals("取消", s.search_header_search_btn.getText().toString());
		s.search_header_search_btn.performClick();
		assertTrue(s.isFinishing());
	}

	private SearchActivity open() {
		// initApp runs only when GB reports it has not been initialized, so a second open() in one
		// test does not repeat it.
		if (!GB.isinited)
			initApp();
		return Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	/** 输入关键词, 按钮变成 "搜索", 点它 */
	private static void search(SearchActivity s, String keyword) {
		s.search_header_key_word.setText(keyword);
		// search() fails fast if the button has not switched to 搜索 after typing.
		assertEquals("搜索", s.search_header_search_btn.getText().toString());
		s.search_header_search_btn.performClick();
	}

	/** 历史记录列表中显示的关键词 */
	private static List<String> history(SearchActivity s) {
		List<String> out = new ArrayList<>();
		for (View row : rows(s.history_listview))
			out.add(text(row, R.id.search_history_keyword_item_textview));
		return out;
	}

	private static List<View> rows(ListView list) {
		// Waits for layout so the child views match the adapter, and rows without the keyword text
		// view, such as the footer, are skipped.
		waitFor(() -> !list.isLayoutRequested());
		List<View> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.search_history_keyword_item_textview) != null)
				out.add(list.getChildAt(i));
		return out;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void resultWithoutLinkKeptWithTheRest() {
		SearchActivity s = open();
		search(s, "夏季");
		GridView grid = s.activity_search_gridview.getRefreshableView();
		waitFor(() -> grid.getCount() == 10);
		// 如同下一页: 第一项没有链接元素
		s.parseJson("<ul class='goods'><li class='item'><h3 class='title'>甲</h3><a class='like' data-pid='7'></a></li>"
				+ "<li class='item'><a class='link' href='/b'></a><h3 class='title'>乙</h3></li></ul>");
		// Both items are appended: the one without a link still counts, with its id taken from
		// data-pid 7, giving 10 + 2 = 12.
		assertEquals(12, grid.getCount());
		assertEquals("7", GB.searchItems.get(10).iid);
		assertEquals("乙", GB.searchItems.get(11).title);
	}

	@Test
	public void failedRequestsStopWaitingAndShowNoResult() {
		SearchActivity s = open();
		search(s, "夏季");
		waitFor(() -> s.activity_search_gridview.getRefreshableView().getCount() == 10);
		// Stopping the site makes the next requests fail.
		site.stop();
		// 下拉刷新时搜索请求失败
		PullToRefreshBase<GridView> pull = s.activity_search_gridview;
		long t = SystemClock.uptimeMillis();
		// DOWN, four MOVEs and UP, 100 px apart from y 50 to 550, make a downward pull that starts
		// a refresh.
		for (int i = 0; i <= 5; i++)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 5
					? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, 50 + i * 100, 0));
		assertTrue(pull.isRefreshing());
		waitFor(() -> !pull.isRefreshing());
		// The failed refresh ends and shows the no-result image.
		assertEquals(View.VISIBLE, s.activity_search_no_result_img_parent.getVisibility());
		// 新的搜索页: 取配置失败
		SearchActivity s2 = open();
		search(s2, "夏季");
		// On a new screen the first request fails, so the spinner hides and the no-result image is
		// shown.
		waitFor(() -> s2.activity_search_middle_loading_parent.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, s2.activity_search_no_result_img_parent.getVisibility());
	}
}
