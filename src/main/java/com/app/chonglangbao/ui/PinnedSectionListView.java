/*
 * On each draw, after the list's own children, it finds the nearest section at or above the first
 * visible item. It lays out a copy of that row through the adapter and draws it at the top, with
 * an optional shadow, and the next visible section row shifts the copy upward. The copy is one
 * reused view, dropped whenever the adapter changes.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the section row of the topmost visible item drawn at its top edge; the next
 * section row pushes it up. Sections are the view types the adapter reports as pinned.
 */
public class PinnedSectionListView extends ListView {

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	/**
	 * Null when the adapter does not implement PinnedSectionListAdapter, which turns pinning off.
	 */
	private PinnedSectionListAdapter mPinnedAdapter;
	private View mPinnedView;
	private boolean mShadowVisible = true;
	private final Paint mShadowPaint = new Paint();
	private final int mShadowHeight;

	public PinnedSectionListView(Context context) {
		this(context, null);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The shadow is 4 dp tall and fades to transparent downward.
		mShadowHeight = (int) (4 * getResources().getDisplayMetrics().density);
		mShadowPaint.setShader(new LinearGradient(0, 0, 0, mShadowHeight, 0x50000000, 0, Shader.TileMode.CLAMP));
	}

	public void setShadowVisible(boolean visible) {
		mShadowVisible = visible;
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mPinnedAdapter = adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
		mPinnedView = null;
		super.setAdapter(adapter);
	}

	private boolean isPinned(int position) {
		return mPinnedAdapter.isItemViewTypePinned(mPinnedAdapter.getItemViewType(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int headers = getHeaderViewsCount();
		// Positions here exclude header views, which matches the adapter's indexing.
		int first = getFirstVisiblePosition() - headers;
		if (mPinnedAdapter == null || getChildCount() == 0 || first < 0 || first >= mPinnedAdapter.getCount()) {
			return;
		}
		int section = first;
		while (section >= 0 && !isPinned(section)) {
			section--;
		}
		// When the section row is itself first and fully in place, the real row already shows, so
		// no copy is drawn.
		if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Passing in the previous copy lets the adapter reuse it.
		mPinnedView = mPinnedAdapter.getView(section, mPinnedView, this);
		mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mPinnedView.getMeasuredHeight();
		mPinnedView.layout(0, 0, width, height);
		int offset = 0;
		for (int i = 1; i < getChildCount(); i++) {
			int pos = first + i;
			if (pos < mPinnedAdapter.getCount() && isPinned(pos)) {
				// For example, copy height 40 with the next section's top at 25 below the padding
				// gives offset -15, which slides the copy up 15 px; a top of 40 or more gives 0.
				offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - height);
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		mPinnedView.draw(canvas);
		if (mShadowVisible) {
			canvas.translate(0, height);
			canvas.drawRect(0, 0, width, mShadowHeight, mShadowPaint);
		}
		canvas.restore();
	}
}
