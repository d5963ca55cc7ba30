// Stand-in for MPAndroidChart's LineData: the x labels and the data sets of a line chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<String> xVals = new ArrayList<String>();
    private final List<LineDataSet> dataSets = new ArrayList<LineDataSet>();
    private int valueTextColor;

    public void setValueTextColor(int color) {
        valueTextColor = color;
        for (LineDataSet set : dataSets) set.setValueTextColor(color);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** The data set at the index, or null when there is none. */
    public LineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(LineDataSet set) {
        dataSets.add(set);
    }

    public void addXValue(String label) {
        xVals.add(label);
    }

    public int getXValCount() {
        return xVals.size();
    }

    public void addEntry(Entry e, int dataSetIndex) {
        // A bad index throws IndexOutOfBoundsException here, while the library logs an error and
        // ignores the entry.
        dataSets.get(dataSetIndex).addEntry(e);
    }

    /** The lowest value over all data sets (0 when empty). */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (LineDataSet set : dataSets) min = Math.min(min, set.minVal());
        return min == Float.MAX_VALUE ? 0 : min;
    }

    /** The highest value over all data sets (0 when empty). */
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : dataSets) max = Math.max(max, set.maxVal());
        return max == -Float.MAX_VALUE ? 0 : max;
    }
}
