// Stand-in for MPAndroidChart's Legend: stores its form and styling.
package com.github.mikephil.charting.components;

public class Legend extends ChartPart {
    public enum LegendForm { SQUARE }

    private LegendForm form = LegendForm.SQUARE;

    public void setForm(LegendForm form) {
        this.form = form;
    }
}
