package com.VelreRel;

import android.content.Context;
import android.util.AttributeSet;

import com.me.renvidex.utility.RefreshListView;

/**
 * CameraHistoryActivity's pull-to-refresh list: RefreshListView under the listener names that
 * screen uses. A pull-down calls OnRefreshListener.onRefresh; reaching the last row calls
 * OnBottomListener.OnBottom while setHasMore(true) holds.
 */
public class PullToRefreshListView extends RefreshListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnBottomListener {
		void OnBottom();
	}

	private OnRefreshListener refreshListener;
	private OnBottomListener bottomListener;
	private boolean hasMore = true;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInterface(new IReflashListener() {
			public void onDownPullRefresh() {
				if (hasMore && bottomListener != null) {
					bottomListener.OnBottom();
				} else {
					updatelistDisplay();
				}
			}

			public void onReflash() {
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
		});
	}

	/** The list already holds the context it was inflated with. */
	public void setContext(Context context) {
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnBottomListener(OnBottomListener listener) {
		bottomListener = listener;
	}

	/** Ends the refresh or load-more in progress; the header shows its own done text. */
	public void onRefreshComplete(String text) {
		refreshComplete();
	}

	/** Ends a load-more at the bottom; hasMore says whether the bottom asks for the next page. */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
		updatelistDisplay();
	}
}
