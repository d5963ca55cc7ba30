/*
 * Contract for an object that draws onto a canvas, holding a colour, reacting to size changes and
 * taking a state of enum type T.
 */
package com.app.chonglangbao.ui.materialanimatedswitch.painter;

import android.graphics.Canvas;

public interface Painter<T extends Enum> {

    public void setColor(int color);

    public int getColor();

    public void draw(Canvas canvas);

    public void setState(T state);

    void onSizeChanged(int w, int h);
}
