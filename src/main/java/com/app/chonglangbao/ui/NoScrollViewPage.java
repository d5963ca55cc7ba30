/*
 * Turns off the pager's own touch handling by never consuming or intercepting a touch.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.app.chonglangbao.fragment.MyViewPager;

/**
 * ViewPager that ignores swipes: pages change only through setCurrentItem.
 */
public class NoScrollViewPage extends MyViewPager {

	public NoScrollViewPage(Context context) {
		super(context);
	}

	public NoScrollViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false leaves the gesture to the parent, so no drag or fling moves the pager.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Because the pager never intercepts, child views inside the pages still receive their
		// touches.
		return false;
	}
}
