/*
 * Calls onBottom whenever a downward scroll leaves the last adapter item visible in a staggered
 * grid; subclasses override the empty onBottom.
 */
package com.prinotix.object;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.prinotix.imp.OnBottomListener;

/**
 * 瀑布流 RecyclerView 向下滑动露出最后一项时调用 onBottom()
 */
public class OnRcvScrollListener extends RecyclerView.OnScrollListener implements OnBottomListener {

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		// The RecyclerView must use a StaggeredGridLayoutManager, or this cast throws.
		StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
		int last = -1;
		// Passing null makes the manager return a new array with one last-visible position per
		// span; the largest is kept. For example, spans at [7, 9] with 10 items give 9, which
		// reaches the end.
		for (int p : layoutManager.findLastVisibleItemPositions(null)) {
			if (p > last)
				last = p;
		}
		// The check repeats on every downward scroll event while the end is visible, so onBottom
		// can fire several times.
		if (dy > 0 && layoutManager.getChildCount() > 0 && last >= layoutManager.getItemCount() - 1) {
			onBottom();
		}
	}

	@Override
	public void onBottom() {
	}
}
