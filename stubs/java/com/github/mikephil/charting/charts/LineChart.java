// Stand-in for MPAndroidChart's LineChart: a View that keeps its data sets, draws them as lines and reports a touched entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private static final int INSET = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept but never drawn in this stub, unlike the library, which draws the legend unless it is
     * disabled.
     */
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * Never read when drawing, so every line is scaled by the left axis, unlike the library, which
     * scales each data set by the axis it depends on.
     */
    private final YAxis axisRight = new YAxis();
    private LineData data;
    private OnChartValueSelectedListener listener;
    private boolean drawBorders;
    private int borderColor = Color.BLACK;
    private boolean highlightEnabled = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    /**
     * Scaling and pinch flags are stored but never read, so this stub has no zoom gestures, unlike
     * the library.
     */
    private boolean pinchZoom;
    private String description = "";
    private String noDataTextDescription = "";
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float viewX;
    private int highlighted = -1;
    private float downX, downViewX;
    private boolean dragging;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(String desc) {
        description = desc;
        invalidate();
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** At most this many x steps are in view at once. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        invalidate();
    }

    /** Scrolls so the view starts at this x index. */
    public void moveViewToX(float xIndex) {
        viewX = xIndex;
        invalidate();
    }

    private float range() {
        int count = data == null ? 0 : data.getXValCount();
        return Math.max(1, Math.min(visibleXRangeMaximum, count - 1));
    }

    private float firstX() {
        int count = data == null ? 0 : data.getXValCount();
        return Math.max(0, Math.min(viewX, count - 1 - range()));
    }

    private boolean hasEntries() {
        if (data == null) return false;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            if (data.getDataSetByIndex(i).getEntryCount() > 0) return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + INSET, top = getPaddingTop() + INSET;
        float right = getWidth() - getPaddingRight() - INSET, bottom = getHeight() - getPaddingBottom() - INSET;
        paint.setStrokeWidth(1f);
        if (!hasEntries()) {
            if (noDataTextDescription != null && noDataTextDescription.length() > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                canvas.drawText(noDataTextDescription, left, (top + bottom) / 2, paint);
            }
        } else {
            float minY = axisLeft.getAxisMinimum(data.getYMin()), maxY = axisLeft.getAxisMaximum(data.getYMax());
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.GRAY);
                for (int i = 0; i <= 4; i++) {
                    float y = top + (bottom - top) * i / 4;
                    canvas.drawLine(left, y, right, y, paint);
                }
            }
            float from = firstX();
            for (int i = 0; i < data.getDataSetCount(); i++) {
                data.getDataSetByIndex(i).draw(canvas, paint, left, top, right, bottom,
                        from, from + range(), minY, maxY, highlighted);
            }
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(borderColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (description != null && description.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // The library draws the description at the bottom right, while this stub puts it at
            // the bottom left.
            canvas.drawText(description, left, bottom, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled || data == null) return false;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * INSET;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downViewX = firstX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) dragging = true;
                if (dragging && dragEnabled && width > 0) {
                    viewX = downViewX - (ev.getX() - downX) / width * range();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) select(width > 0 ? Math.round(firstX() + (ev.getX() - getPaddingLeft() - INSET) / width * range()) : 0);
                return true;
        }
        return true;
    }

    /** Highlights the entry at this x index in the first data set that has one and reports it. */
    private void select(int xIndex) {
        for (int i = 0; highlightEnabled && i < data.getDataSetCount(); i++) {
            Entry e = data.getDataSetByIndex(i).getEntryForXIndex(xIndex);
            if (e != null) {
                highlighted = xIndex;
                invalidate();
                if (listener != null) listener.onValueSelected(e, i, new Highlight(xIndex, i));
                return;
            }
        }
        highlighted = -1;
        invalidate();
        if (listener != null) listener.onNothingSelected();
    }
}
