/*
 * A ListView with a hidden footer. When scrolling stops at the end of the list, it shows the
 * footer and calls the load-more listener once; it calls it again only after setLoadCompleted
 * resets the flag.
 */
package com.melraria.zwq.kxwansdk.ball;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 滑到底部时加载更多的列表，加载完成前不再重复请求。
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	private View footView;
	private boolean isLoading = false;
	private OnLoadMoreListener listener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footView = LayoutInflater.from(context).inflate(
				context.getResources().getIdentifier("foot_view", "layout", context.getPackageName()), null);
		footView.setVisibility(View.GONE);
		// The footer is not selectable and counts as the last list position.
		addFooterView(footView, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.listener = listener;
	}

	public void setLoadCompleted() {
		isLoading = false;
		footView.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the footer, so with 10 rows the count is 11 and loading starts when
		// position 10 is the last visible one. Without setLoadCompleted, isLoading stays true and
		// no further load starts.
		if (scrollState == SCROLL_STATE_IDLE && !isLoading && listener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			isLoading = true;
			footView.setVisibility(View.VISIBLE);
			listener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
