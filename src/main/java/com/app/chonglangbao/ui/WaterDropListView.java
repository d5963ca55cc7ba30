/*
 * Downward drags grow the header while the list is at its top. Releasing past the threshold holds
 * the header open and calls onRefresh until stopRefresh collapses it. mLoadEnable and mLoading
 * make onLoadMore fire once per load until stopLoadMore. The view is its own scroll listener, so
 * setOnScrollListener would replace it.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with one pull-to-refresh header row (so item positions start at 1) and a load-more
 * footer. Pulling the header past a threshold calls onRefresh; a footer click, or scrolling to
 * the end, calls onLoadMore while loading more is enabled.
 */
public class WaterDropListView extends ListView implements AbsListView.OnScrollListener {

	public interface IWaterDropListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Drag distance is divided by this, so a 90 px drag grows the header by 50 px.
	 */
	private static final float PULL_RATIO = 1.8f;
	private final TextView mHeaderText;
	private final TextView mFooterText;
	/**
	 * 60 dp in pixels; a header taller than this on release starts a refresh.
	 */
	private final int mThreshold;
	private IWaterDropListViewListener mListener;
	/**
	 * -1 marks that no touch is in progress, so the first move measures from itself.
	 */
	private float mLastY = -1;
	private boolean mRefreshing;
	private boolean mLoadEnable;
	private boolean mLoading;

	public WaterDropListView(Context context) {
		this(context, null);
	}

	public WaterDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mThreshold = (int) (60 * density);
		LinearLayout header = new LinearLayout(context);
		mHeaderText = row(context, "下拉刷新");
		// Height 0 hides the header until it is pulled. Its height is read and written through
		// these params, which must stay LinearLayout ones.
		header.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// The header cannot be selected and occupies position 0.
		addHeaderView(header, null, false);
		LinearLayout footer = new LinearLayout(context);
		mFooterText = row(context, "加载更多");
		mFooterText.setMinHeight((int) (48 * density));
		mFooterText.setVisibility(GONE);
		mFooterText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
		super.setOnScrollListener(this);
	}

	private static TextView row(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(0xFF666666);
		tv.setText(text);
		return tv;
	}

	public void setWaterDropListViewListener(IWaterDropListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mLoadEnable = enable;
		// Disabling also clears the loading flag, so a later enable starts clean.
		if (!enable) {
			mLoading = false;
		}
		mFooterText.setText(mLoading ? "正在加载..." : "加载更多");
		mFooterText.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderText.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterText.setText("加载更多");
	}

	private void startLoadMore() {
		if (!mLoadEnable || mLoading || mListener == null) {
			return;
		}
		mLoading = true;
		mFooterText.setText("正在加载...");
		mListener.onLoadMore();
	}

	private int headerHeight() {
		return mHeaderText.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderText.getLayoutParams();
		if (lp.height != height) {
			// Negative heights from upward drags are clamped to 0.
			lp.height = Math.max(0, height);
			mHeaderText.setLayoutParams(lp);
		}
	}

	/** A collapsed (0 high) header is not laid out, so the first row at the top edge counts as the top too. */
	private boolean atTop() {
		return getChildCount() == 0 || getFirstVisiblePosition() <= 1 && getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// A pull only starts with a downward move, but once the header is open, upward moves
			// shrink it.
			if (atTop() && (headerHeight() > 0 || dy > 0)) {
				setHeaderHeight((int) (headerHeight() + dy / PULL_RATIO));
				if (!mRefreshing) {
					mHeaderText.setText(headerHeight() > mThreshold ? "松开刷新" : "下拉刷新");
				}
				// Keeps the growing header pinned at the top.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (!mRefreshing && headerHeight() > mThreshold && mListener != null) {
				mRefreshing = true;
				mHeaderText.setText("正在刷新...");
				mListener.onRefresh();
			}
			// While a refresh runs, the header stays open at exactly the threshold height.
			setHeaderHeight(mRefreshing ? mThreshold : 0);
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so the last position is the footer. This fires
		// when scrolling stops with the footer on screen.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
