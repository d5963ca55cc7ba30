/*
 * Converts dp to whole pixels by the screen density, rounding to the nearest pixel: 3 dp at
 * density 1.5 is 4.5, which becomes 5.
 */
package com.app.chonglangbao.utils;

import android.content.Context;

public class LayoutUtil {

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
