// Stand-in for the shared styling of MPAndroidChart's legend and axes: stores what the app sets.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public abstract class ChartPart {
    protected boolean enabled = true;
    /**
     * Stored only, since nothing in this stub draws with them.
     */
    protected Typeface typeface;
    protected int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
