package com.me.renvidex.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvidex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A list with a pull-down header (R.layout.header_layout) and a load-more footer
 * (R.layout.list_bottom). Pulling the first row down past the header's height and letting go
 * calls IReflashListener.onReflash; scrolling to the last row calls onDownPullRefresh. Both stay
 * in their loading state until refreshComplete (or, for the footer, updatelistDisplay).
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface IReflashListener {
		/** The list was scrolled to its last row: load the next page. */
		void onDownPullRefresh();

		/** The list was pulled down and released: reload from the first page. */
		void onReflash();
	}

	private static final int STATE_NONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;
	/** The pull distance counts half, so the header follows the finger at half speed. */
	private static final int PULL_RATIO = 2;

	private View header;
	private View footer;
	private TextView tip;
	private TextView lastUpdateTime;
	private ImageView arrow;
	private ProgressBar progress;
	private int headerHeight;
	private int state = STATE_NONE;
	private boolean isLoading;
	private boolean startedAtTop;
	private int startY;
	private int firstVisibleItem;
	private int lastVisibleItem;
	private int totalItemCount;
	private IReflashListener listener;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.header_layout, null);
		tip = (TextView) header.findViewById(R.id.tip);
		lastUpdateTime = (TextView) header.findViewById(R.id.lastupdate_time);
		arrow = (ImageView) header.findViewById(R.id.arrow);
		progress = (ProgressBar) header.findViewById(R.id.progress);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		setHeaderTopPadding(-headerHeight);
		addHeaderView(header, null, false);

		footer = inflater.inflate(R.layout.list_bottom, null);
		footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	public void setInterface(IReflashListener listener) {
		this.listener = listener;
	}

	private void setHeaderTopPadding(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only rows beyond the header and footer count, so an empty list never asks for more.
		int rows = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		if (scrollState == SCROLL_STATE_IDLE && rows > 0 && lastVisibleItem == totalItemCount
				&& !isLoading && state != STATE_REFRESHING) {
			isLoading = true;
			footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
			if (listener != null) {
				listener.onDownPullRefresh();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstVisibleItem == 0) {
				startedAtTop = true;
				startY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			onMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == STATE_RELEASE) {
				state = STATE_REFRESHING;
				reflashViewByState();
				if (listener != null) {
					listener.onReflash();
				}
			} else if (state == STATE_PULL) {
				state = STATE_NONE;
				reflashViewByState();
			}
			startedAtTop = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void onMove(MotionEvent ev) {
		if (state == STATE_REFRESHING) {
			return;
		}
		if (!startedAtTop) {
			if (firstVisibleItem != 0) {
				return;
			}
			startedAtTop = true;
			startY = (int) ev.getY();
		}
		int space = ((int) ev.getY() - startY) / PULL_RATIO;
		int topPadding = space - headerHeight;
		switch (state) {
		case STATE_NONE:
			if (space > 0) {
				state = STATE_PULL;
				reflashViewByState();
			}
			break;
		case STATE_PULL:
			setHeaderTopPadding(topPadding);
			if (space >= headerHeight) {
				state = STATE_RELEASE;
				reflashViewByState();
			} else if (space <= 0) {
				state = STATE_NONE;
				reflashViewByState();
			}
			break;
		case STATE_RELEASE:
			setHeaderTopPadding(topPadding);
			if (space < headerHeight) {
				state = STATE_PULL;
				reflashViewByState();
			}
			break;
		}
	}

	private void reflashViewByState() {
		switch (state) {
		case STATE_NONE:
			setHeaderTopPadding(-headerHeight);
			arrow.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			break;
		case STATE_PULL:
			arrow.setVisibility(View.VISIBLE);
			arrow.setRotation(0);
			progress.setVisibility(View.GONE);
			tip.setText(R.string.pull_to_refresh);
			break;
		case STATE_RELEASE:
			arrow.setVisibility(View.VISIBLE);
			arrow.setRotation(180);
			progress.setVisibility(View.GONE);
			tip.setText(R.string.release_to_refresh);
			break;
		case STATE_REFRESHING:
			setHeaderTopPadding(0);
			arrow.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			tip.setText(R.string.refreshing);
			break;
		}
	}

	/**
	 * Ends a pull-down refresh and a load-more: the header folds away showing refresh_done and
	 * the time of this refresh, and the footer hides.
	 */
	public void refreshComplete() {
		if (state == STATE_REFRESHING) {
			tip.setText(R.string.refresh_done);
			UpdateTime();
		}
		state = STATE_NONE;
		reflashViewByState();
		updatelistDisplay();
	}

	/** Shows the current time as the header's last refresh time. */
	public void UpdateTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		lastUpdateTime.setText(getContext().getString(R.string.last_update_time, format.format(new Date())));
	}

	/**
	 * Ends a load-more after the next page was appended: the footer hides and the list stays on
	 * the rows it showed, so the new rows appear below them.
	 */
	public void updatelistDisplay() {
		isLoading = false;
		footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
	}
}
