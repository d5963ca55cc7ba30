/*
 * Support-library ViewPager whose page-change listener is re-declared as a nested interface, so
 * code can name MyViewPager.OnPageChangeListener; it adds no behaviour.
 */
package com.app.chonglangbao.fragment;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The app's ViewPager; its page listener type is the support one.
 */
public class MyViewPager extends ViewPager {

	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
