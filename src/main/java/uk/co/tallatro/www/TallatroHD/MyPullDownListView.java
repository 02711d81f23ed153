/*
 * Wraps a ListView between a pull-down header row and a "more" footer row and turns gestures on
 * them into listener calls. A touch is tracked only when it starts with the header in view and no
 * refresh running; a downward pull beyond PULL_DISTANCE, released, calls onRefresh, and a tap on
 * the footer calls onLoadMore. Each request stays locked until the owner calls onRefreshComplete
 * or onLoadMoreComplete, which also restore the row texts.
 */
package uk.co.tallatro.www.TallatroHD;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list whose first row is a pull-down header: pulling it down far enough and letting go asks
 * for a refresh. A "more" row at the end asks for the next page while there is one.
 */
public class MyPullDownListView extends LinearLayout {

	public interface OnRefreshListioner {
		public void onRefresh();
		public void onLoadMore();
	}

	// how far, in pixels, the header must be pulled before letting go refreshes
	private static final int PULL_DISTANCE = 60;

	public ListView mListView;
	private TextView headerView;
	private TextView moreView;
	private OnRefreshListioner refreshListioner;
	private boolean hasMore = true;
	private boolean refreshing = false;
	private boolean loadingMore = false;
	private float startY = -1;

	public MyPullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerView = newRow(context, R.string.PULL_DOWN_TO_REFRESH);
		moreView = newRow(context, R.string.MORE);
		mListView = new ListView(context);
		// Header and footer are not selectable and shift positions by one: data row i sits at
		// adapter position i + 1.
		mListView.addHeaderView(headerView, null, false);
		mListView.addFooterView(moreView, null, false);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a page loads, when there is no next page, or with no listener, so
				// repeated taps ask only once.
				if (hasMore && !loadingMore && refreshListioner != null) {
					loadingMore = true;
					moreView.setText(R.string.LOADING);
					refreshListioner.onLoadMore();
				}
			}
		});
		mListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onPull(event);
			}
		});
	}

	private TextView newRow(Context context, int textId) {
		TextView row = new TextView(context);
		row.setText(textId);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, 16, 0, 16);
		return row;
	}

	private boolean onPull(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// -1 marks a touch that is not tracked because it began with the list scrolled down or
			// during a refresh.
			startY = mListView.getFirstVisiblePosition() == 0 && !refreshing ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0) {
				headerView.setText(event.getY() - startY > PULL_DISTANCE
						? R.string.RELEASE_TO_REFRESH : R.string.PULL_DOWN_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Example: down at y 10 and up at y 200 gives 190, over 60, so the refresh starts.
			if (startY >= 0 && event.getY() - startY > PULL_DISTANCE && refreshListioner != null) {
				refreshing = true;
				headerView.setText(R.string.LOADING);
				refreshListioner.onRefresh();
			}
			startY = -1;
			break;
		default:
			break;
		}
		// Returning false leaves the touch to the list, so it still scrolls as usual.
		return false;
	}

	public void setRefreshListioner(OnRefreshListioner listener) {
		refreshListioner = listener;
	}

	// shows the "more" row while there is another page
	public void setMore(boolean more) {
		hasMore = more;
		moreView.setVisibility(more ? View.VISIBLE : View.GONE);
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerView.setText(R.string.PULL_DOWN_TO_REFRESH);
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		moreView.setText(R.string.MORE);
	}
}
