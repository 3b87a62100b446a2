package com.prinotix.object;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.prinotix.imp.OnBottomListener;

/**
 * RecyclerView 滚动到底部 (最后一项可见) 时调用 onBottom()
 */
public class OnRcvScrollListener extends RecyclerView.OnScrollListener implements OnBottomListener {

	private int lastVisibleItemPosition = -1;

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		lastVisibleItemPosition = findLastVisibleItemPosition(recyclerView.getLayoutManager());
		// 向下滑动时露出最后一项
		if (dy > 0 && isAtBottom(recyclerView)) {
			onBottom();
		}
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			lastVisibleItemPosition = findLastVisibleItemPosition(recyclerView.getLayoutManager());
			if (isAtBottom(recyclerView)) {
				onBottom();
			}
		}
	}

	private boolean isAtBottom(RecyclerView recyclerView) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		int visibleItemCount = layoutManager.getChildCount();
		int totalItemCount = layoutManager.getItemCount();
		return visibleItemCount > 0 && lastVisibleItemPosition >= totalItemCount - 1;
	}

	private int findLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
		if (layoutManager instanceof LinearLayoutManager) {
			return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
			int max = -1;
			for (int p : positions) {
				if (p > max)
					max = p;
			}
			return max;
		}
		return -1;
	}

	@Override
	public void onBottom() {
	}
}
