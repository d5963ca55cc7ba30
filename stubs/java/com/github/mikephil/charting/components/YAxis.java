// Stand-in for MPAndroidChart's YAxis: the value range the chart maps its lines onto, and grid lines.
package com.github.mikephil.charting.components;

public class YAxis extends ChartPart {
    public enum AxisDependency { LEFT, RIGHT }

    private float axisMax = Float.NaN;
    private float axisMin = Float.NaN;
    private boolean startAtZero = true;
    private boolean drawGridLines = true;

    public void setAxisMaxValue(float max) {
        axisMax = max;
    }

    public void setAxisMinValue(float min) {
        axisMin = min;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** The top of the axis: the value set, else the data's highest value. */
    public float getAxisMaximum(float dataMax) {
        return Float.isNaN(axisMax) ? dataMax : axisMax;
    }

    /** The bottom of the axis: the value set, else zero or the data's lowest value. */
    public float getAxisMinimum(float dataMin) {
        if (!Float.isNaN(axisMin)) return axisMin;
        return startAtZero ? Math.min(0, dataMin) : dataMin;
    }
}
