/*
 * Keeps the right compound drawable in step with focus and text length through the text and focus
 * hooks. A touch released over that drawable's area clears the field.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear control at its right end, shown while it has focus and text; tapping it
 * empties the field.
 */
public class EditDelText extends EditText {
	private Drawable mClear;

	public EditDelText(Context context) {
		this(context, null);
	}

	public EditDelText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is sized to 1.2 times the text size, so 40 px text gives a 48 px icon.
		int size = (int) (getTextSize() * 1.2f);
		mClear.setBounds(0, 0, size, size);
		updateClear();
	}

	private void updateClear() {
		if (mClear == null) {
			return; // called from the super constructor, before the field is set
		}
		Drawable[] d = getCompoundDrawables();
		Drawable right = isFocused() && length() > 0 ? mClear : null;
		// Skipping the call when nothing has changed avoids a new layout pass on every keystroke.
		if (d[2] != right) {
			setCompoundDrawables(d[0], d[1], right, d[3]);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		updateClear();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit zone is the icon's width inside the right padding. With width 300, padding 10
		// and icon 48, any release at x of 242 or more clears the field.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] == mClear && mClear != null
				&& event.getX() >= getWidth() - getPaddingRight() - mClear.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
