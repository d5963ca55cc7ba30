/*
 * Builds a title bar as a RelativeLayout whose child views are created lazily: each setter makes
 * its TextView or ImageView on the first call, positions it with layout rules and dp-based
 * padding, and on later calls only swaps the text or image. When the panel is inflated from XML,
 * init reads a title from the TitleAndValueView styleable and icons or right text from the
 * HeaderPanel styleable, then passes them through those same setters. The left and right slots can
 * each hold both an icon and a text view. The visibility toggles and getRightView decide which of
 * the two is shown or exposed. When the context is a HeaderPanelActivity, creating the left text,
 * right text or right icon view calls its initHeaderPanel.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.chonglangbao.R;
import com.app.chonglangbao.activity.HeaderPanelActivity;
import com.app.chonglangbao.utils.LayoutUtil;

public class HeaderPanel extends RelativeLayout {
	/**
	 * Each child view stays null until its setter first runs, so the getters can return null and
	 * the visibility toggles do nothing before then.
	 */
	protected TextView mTitleView;
	protected TextView mRightTextView;
	protected ImageView mRightView;
	protected TextView mLeftTextView;
	protected ImageView mLeftView;
	/**
	 * Programmatic construction passes null attrs, so init skips all attribute parsing and the
	 * panel starts empty.
	 */
	public HeaderPanel(Context context) {
		super(context);
		init(null, 0);
	}
	public HeaderPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	public HeaderPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	protected void init(AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			// Index 0 of the TitleAndValueView styleable is read as the title; a missing or empty
			// string leaves no title view created.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitleAndValueView, defStyle, 0);
			String title = a.getString(0);
			if (!TextUtils.isEmpty(title)) {
				setTitle(title);
			}
			// Each TypedArray is recycled before the next one is obtained, because the framework
			// pools these arrays.
			a.recycle();
			a = getContext().obtainStyledAttributes(attrs, R.styleable.HeaderPanel, defStyle, 0);
			Drawable leftIcon = a.getDrawable(0);
			if (leftIcon != null) {
				setLeftIcon(leftIcon);
			}
			// A right icon takes priority over right text: the text at index 2 is read only when
			// index 1 gives no drawable, so XML alone never creates both right views.
			Drawable rightIcon = a.getDrawable(1);
			if (rightIcon != null) {
				setRightIcon(rightIcon);
			} else {
				String rightText = a.getString(2);
				if (!TextUtils.isEmpty(rightText)) {
					setRightText(rightText);
				}
			}
			a.recycle();
		}
	}

	public void setRightTextViewVisitable(boolean isVisitable){
		// Does nothing until setRightText has created the view; GONE also removes it from layout
		// measurement.
		if(mRightTextView!=null){
			if(isVisitable){
				mRightTextView.setVisibility(View.VISIBLE);
			}else{
				mRightTextView.setVisibility(View.GONE);
			}
		}
	}

	public void setLeftIcon(Drawable leftIcon) {
		// The view is built once, so the left-aligned rule and the padding of 15dp outside and
		// 10dp inside persist across later icon changes.
		if (mLeftView == null) {
			mLeftView = new ImageView(getContext());
			LayoutParams ly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			ly.addRule(RelativeLayout.CENTER_VERTICAL);
			mLeftView.setPadding(LayoutUtil.dip2px(getContext(), 15), LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 10), LayoutUtil.dip2px(getContext(), 5));
			mLeftView.setScaleType(ScaleType.FIT_CENTER);
			ly.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			addView(mLeftView, ly);
		}
		// A null drawable clears the image but keeps the empty view in place.
		mLeftView.setImageDrawable(leftIcon);
	}

	public void setLeftText(String text) {
		if (mLeftTextView == null) {
			mLeftTextView = new TextView(getContext());
			LayoutParams ly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			mLeftTextView.setGravity(Gravity.CENTER);
			mLeftTextView.setTextColor(Color.WHITE);
			mLeftTextView.setClickable(true);
			mLeftTextView.setPadding(LayoutUtil.dip2px(getContext(), 15), LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 5));
			// No horizontal rule is added, so RelativeLayout places this view at its default left
			// edge.
			ly.addRule(RelativeLayout.CENTER_VERTICAL);
			// The activity hook runs before addView here, but after addView in the right-icon
			// setters.
			if(getContext() instanceof HeaderPanelActivity){
				((HeaderPanelActivity)getContext()).initHeaderPanel();
			}
			addView(mLeftTextView, ly);
		}
		mLeftTextView.setText(text);
	}

	/**
	 * 左上角的图标和文字，true为文字，false为图标
	 * @param isVisitable
     */
	public void setLeftTextViewVisitable(boolean isVisitable){
		// Acts only once the left text view exists; any left icon always gets the opposite
		// visibility, so this method never leaves both shown.
		if(mLeftTextView!=null){
			if(isVisitable){
				mLeftTextView.setVisibility(View.VISIBLE);
				if(mLeftView!=null){
					mLeftView.setVisibility(View.GONE);
				}
			}else{
				mLeftTextView.setVisibility(View.GONE);
				if(mLeftView!=null){
					mLeftView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void setRightText(String text) {
		if (mRightTextView == null) {
			mRightTextView = new TextView(getContext());
			LayoutParams ly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			mRightTextView.setGravity(Gravity.CENTER);
			mRightTextView.setTextColor(Color.WHITE);
			mRightTextView.setClickable(true);
			// The padding mirrors the left text view: 5dp on the inner side and 15dp on the outer
			// right edge.
			mRightTextView.setPadding(LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 15), LayoutUtil.dip2px(getContext(), 5));
			ly.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ly.addRule(RelativeLayout.CENTER_VERTICAL);
			if(getContext() instanceof HeaderPanelActivity){
				((HeaderPanelActivity)getContext()).initHeaderPanel();
			}
			addView(mRightTextView, ly);
		}
		mRightTextView.setText(text);
	}

	/**
	 * Both right views align to the parent's right edge and vertical center, so if both are
	 * created they overlap; getRightView prefers the icon.
	 */
	public void setRightIcon(Drawable rightIcon) {
		if (mRightView == null) {
			mRightView = new ImageView(getContext());
			mRightView.setScaleType(ScaleType.FIT_CENTER);
			LayoutParams ly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			mRightView.setPadding(LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 15), LayoutUtil.dip2px(getContext(), 5));
			ly.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ly.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(mRightView, ly);
			if(getContext() instanceof HeaderPanelActivity){
				((HeaderPanelActivity)getContext()).initHeaderPanel();
			}
		}
		mRightView.setImageDrawable(rightIcon);


	}

	/**
	 * Same as the Drawable overload, except the image is resolved from a resource id;
	 * Resources.getDrawable throws NotFoundException for an unknown id.
	 */
	public void setRightIcon(int id) {
		if (mRightView == null) {
			mRightView = new ImageView(getContext());
			mRightView.setScaleType(ScaleType.FIT_CENTER);
			LayoutParams ly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			mRightView.setPadding(LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 5), LayoutUtil.dip2px(getContext(), 15), LayoutUtil.dip2px(getContext(), 5));
			ly.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ly.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(mRightView, ly);
			if(getContext() instanceof HeaderPanelActivity){
				((HeaderPanelActivity)getContext()).initHeaderPanel();
			}
		}
			Drawable image = getResources().getDrawable(id);
			mRightView.setImageDrawable(image);

	}

	public void setTitle(CharSequence title) {
		// Title setup
		if (mTitleView == null) {
			mTitleView = new TextView(getContext());
			LayoutParams ly = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			ly.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The 10dp side margins and the max width from title_max_width limit how far a long
			// centered title spreads toward the side views.
			ly.setMargins(LayoutUtil.dip2px(getContext(), 10), 0, LayoutUtil.dip2px(getContext(), 10), 0);
			mTitleView.setTextColor(Color.WHITE);
			mTitleView.setMaxWidth(getResources().getDimensionPixelOffset(R.dimen.title_max_width));
			mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			mTitleView.setGravity(Gravity.CENTER);
			// Index 0 puts the title first in child order, so side views added later draw above it
			// where they overlap.
			addView(mTitleView, 0, ly);
		}
		mTitleView.setText(title);
	}

	public View getLeftView() {
		return mLeftView;
	}

	public View getRightView() {
		// Returns the icon when it exists, otherwise the text view, or null if neither has been
		// created.
		return mRightView == null ? mRightTextView : mRightView;
	}

	public View getLeftTextView() {
		return mLeftTextView;
	}

}
