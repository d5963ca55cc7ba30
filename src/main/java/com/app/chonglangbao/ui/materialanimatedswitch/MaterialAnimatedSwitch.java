/*
 * A custom View that draws a two-state switch through two painters that share one state. toggle
 * flips between PRESS (checked) and RELEASE, passes the new state to both painters, which swap
 * their paint colour, then redraws and notifies the listener. INIT, the starting state, counts as
 * unchecked and paints the off colours. onSizeChanged hands the view size to both painters, and
 * onDraw draws the track before the ball.
 */
package com.app.chonglangbao.ui.materialanimatedswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.app.chonglangbao.ui.materialanimatedswitch.painter.SwitchInboxPinnedPainter;

/**
 * On/off switch drawn as a track and a ball, grey when off and blue when on. A click toggles it;
 * every toggle reports the new state to the listener.
 */
public class MaterialAnimatedSwitch extends View {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}

	/**
	 * Only PRESS means checked; INIT before the first toggle and RELEASE both read as off.
	 */
	private MaterialAnimatedSwitchState mState = MaterialAnimatedSwitchState.INIT;
	/**
	 * The track is built with the ball flag false; the first colour is painted when off, the
	 * second when on.
	 */
	private final SwitchInboxPinnedPainter mTrack = new PartPainter(false, 0xFFCCCCCC, 0xFF90CAF9);
	private final SwitchInboxPinnedPainter mBall = new PartPainter(true, 0xFF9E9E9E, 0xFF1E88E5);
	private OnCheckedChangeListener mListener;

	public MaterialAnimatedSwitch(Context context) {
		this(context, null);
	}

	public MaterialAnimatedSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	public boolean isChecked() {
		return mState == MaterialAnimatedSwitchState.PRESS;
	}

	public void toggle() {
		// From INIT or RELEASE this goes to PRESS, and from PRESS to RELEASE, so the first click
		// always checks the switch.
		mState = isChecked() ? MaterialAnimatedSwitchState.RELEASE : MaterialAnimatedSwitchState.PRESS;
		// Both painters must get the state before invalidate, since draw reads their own copies
		// and not mState.
		mTrack.setState(mState);
		mBall.setState(mState);
		invalidate();
		if (mListener != null) {
			// Called for every toggle, including toggles made from code, with the state just set.
			mListener.onCheckedChanged(isChecked());
		}
	}

	/** Toggles before the click listeners run, so they already see the new state. */
	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 45 by 28 dp scaled by the screen density, e.g. 90 by 56 px at
		// density 2; resolveSize lets an exact or smaller parent spec override it.
		setMeasuredDimension(resolveSize((int) (45 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The painters keep their own width and height; without this call both stay 0 and nothing
		// visible is drawn.
		mTrack.onSizeChanged(w, h);
		mBall.onSizeChanged(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The track goes first so the ball is painted over it.
		mTrack.draw(canvas);
		mBall.draw(canvas);
	}

	/** Paints the track (a rounded bar) or the ball (a circle at the left when off, right when on). */
	private static class PartPainter implements SwitchInboxPinnedPainter {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final boolean mIsBall;
		private final int mOffColor;
		private final int mOnColor;
		/**
		 * The painter's own copy of the state, changed only through setState; it decides which
		 * side the ball sits on.
		 */
		private MaterialAnimatedSwitchState mState = MaterialAnimatedSwitchState.INIT;
		private int mWidth;
		private int mHeight;

		PartPainter(boolean isBall, int offColor, int onColor) {
			mIsBall = isBall;
			mOffColor = offColor;
			mOnColor = onColor;
			mPaint.setColor(offColor);
		}

		@Override
		public void setColor(int color) {
			mPaint.setColor(color);
		}

		@Override
		public int getColor() {
			return mPaint.getColor();
		}

		@Override
		public void setState(MaterialAnimatedSwitchState state) {
			mState = state;
			// PRESS gets the on colour; INIT and RELEASE get the off colour.
			setColor(state == MaterialAnimatedSwitchState.PRESS ? mOnColor : mOffColor);
		}

		@Override
		public void onSizeChanged(int w, int h) {
			mWidth = w;
			mHeight = h;
		}

		@Override
		public void draw(Canvas canvas) {
			// r is half the shorter side: a 90 by 56 px view gives r = 28.
			float r = Math.min(mHeight, mWidth) / 2f;
			if (mIsBall) {
				// The ball's centre sits r from the left edge when off and r from the right edge
				// when on. At 90 px wide, x is 28 or 62, and the radius is 90% of r, i.e. 25.2.
				float x = mState == MaterialAnimatedSwitchState.PRESS ? mWidth - r : r;
				canvas.drawCircle(x, mHeight / 2f, r * 0.9f, mPaint);
			} else {
				// The track is r tall (from h/2 - r/2 to h/2 + r/2), inset r/2 at each end, with
				// corner radius r/2 so the ends are round. With r = 28 in a 90 by 56 view it spans
				// 14 to 76 across and 14 to 42 down.
				float half = r / 2;
				canvas.drawRoundRect(r / 2, mHeight / 2f - half, mWidth - r / 2, mHeight / 2f + half, half, half, mPaint);
			}
		}
	}
}
