// Stand-in for MPAndroidChart's XAxis: stores the settings the app makes (the stand-in chart draws no x labels).
package com.github.mikephil.charting.components;

public class XAxis extends ChartPart {
    /**
     * Only BOTTOM here, while the library also has TOP and other positions.
     */
    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean drawGridLines = true;
    private boolean avoidFirstLastClipping;
    private int spaceBetweenLabels;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setAvoidFirstLastClipping(boolean avoid) {
        avoidFirstLastClipping = avoid;
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }
}
