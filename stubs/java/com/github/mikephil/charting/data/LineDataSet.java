// Stand-in for MPAndroidChart's LineDataSet: a labelled list of entries and how its line is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private int color = Color.BLACK;
    private int circleColor = Color.BLACK;
    private boolean drawCircles = true;
    private boolean drawCubic;
    private float lineWidth = 1f;
    private boolean drawFilled;
    private int fillColor = Color.BLACK;
    private int fillAlpha = 85;
    private int highLightColor = Color.BLACK;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    private boolean drawValues = true;

    public LineDataSet(List<Entry> yVals, String label) {
        entries = yVals == null ? new ArrayList<Entry>() : yVals;
        this.label = label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void addEntry(Entry e) {
        entries.add(e);
    }

    /** The entry at the given x index, or null. */
    public Entry getEntryForXIndex(int xIndex) {
        for (Entry e : entries) if (e.getXIndex() == xIndex) return e;
        return null;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setDrawCircles(boolean draw) {
        drawCircles = draw;
    }

    public void setDrawCubic(boolean cubic) {
        drawCubic = cubic;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawValues(boolean draw) {
        drawValues = draw;
    }

    float minVal() {
        float min = Float.MAX_VALUE;
        for (Entry e : entries) min = Math.min(min, e.getVal());
        return min;
    }

    float maxVal() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries) max = Math.max(max, e.getVal());
        return max;
    }

    /**
     * Draws the entries with x index from..to into the box (left, top, right, bottom), the y range
     * minY..maxY filling its height; a highlighted x index (or -1) gets a vertical line.
     */
    public void draw(Canvas canvas, Paint paint, float left, float top, float right, float bottom,
                     float from, float to, float minY, float maxY, int highlighted) {
        // The library draws a data set through its chart renderer, not the data set itself; here
        // the set draws itself, mapping x index and value linearly into the box.
        float sx = to > from ? (right - left) / (to - from) : 0;
        float sy = maxY > minY ? (bottom - top) / (maxY - minY) : 0;
        Path line = new Path();
        float firstX = 0, lastX = 0;
        boolean started = false;
        for (Entry e : entries) {
            if (e.getXIndex() < from || e.getXIndex() > to) continue;
            float x = left + (e.getXIndex() - from) * sx;
            float y = bottom - (e.getVal() - minY) * sy;
            if (!started) {
                line.moveTo(x, y);
                firstX = x;
                started = true;
            } else if (drawCubic) {
                // This is a quadratic curve whose control point uses the previous point's x,
                // unlike the library's cubic Bézier shaped by the cubic intensity setting.
                line.quadTo(lastX, y, x, y);
            } else {
                line.lineTo(x, y);
            }
            lastX = x;
            if (drawCircles) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circleColor);
                // The circle radius here follows the line width, while the library sizes circles
                // by their own setCircleSize setting.
                canvas.drawCircle(x, y, lineWidth * 2, paint);
            }
            if (drawValues) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(valueTextColor);
                paint.setTextSize(valueTextSize);
                // The value is drawn as raw String.valueOf text, where the library formats it
                // through a value formatter.
                canvas.drawText(String.valueOf(e.getVal()), x, y - lineWidth * 2, paint);
            }
            if (e.getXIndex() == highlighted) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                paint.setColor(highLightColor);
                canvas.drawLine(x, top, x, bottom, paint);
            }
        }
        if (!started) return;
        if (drawFilled) {
            Path fill = new Path(line);
            fill.lineTo(lastX, bottom);
            fill.lineTo(firstX, bottom);
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            paint.setAlpha(fillAlpha);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        canvas.drawPath(line, paint);
    }
}
