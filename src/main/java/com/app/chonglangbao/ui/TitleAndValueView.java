/*
 * Vertically centred pair of TextViews built in code. The title comes from the title attribute,
 * and the owner sets the value and its left icon.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.chonglangbao.R;

/**
 * A title (from the layout) above a value with an optional icon before it.
 */
public class TitleAndValueView extends LinearLayout {
	private final TextView mTitle;
	private final TextView mValue;

	public TitleAndValueView(Context context) {
		this(context, null);
	}

	public TitleAndValueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mTitle = new TextView(context);
		mValue = new TextView(context);
		mValue.setGravity(Gravity.CENTER_VERTICAL);
		// Leaves a 4 dp gap between the icon and the value text.
		mValue.setCompoundDrawablePadding((int) (4 * getResources().getDisplayMetrics().density));
		addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mValue, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// attrs is null when the view is built from code, which leaves the title empty.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleAndValueView);
			mTitle.setText(a.getString(R.styleable.TitleAndValueView_title));
			// The TypedArray must be recycled once it has been read.
			a.recycle();
		}
	}

	public void setValue(String value) {
		mValue.setText(value);
	}

	public void setValueDrawable(int resId) {
		// A resId of 0 removes the icon.
		mValue.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}
}
