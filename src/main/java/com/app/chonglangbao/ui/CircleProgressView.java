/*
 * Draws a full grey track and then a blue arc whose sweep is the stored percentage. setProgress
 * clamps the value and triggers a redraw.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a percentage: a grey track with a blue arc from the top, clockwise.
 */
public class CircleProgressView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mProgress;

	public CircleProgressView(Context context) {
		this(context, null);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** @param progress percent, 0..100 */
	public void setProgress(float progress) {
		// Values are clamped to the range: 150 becomes 100, and -5 becomes 0.
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// The oval is inset by half a stroke so the thick line is not clipped. A 120x120 view gets
		// stroke 10 and an oval from 5 to 115.
		float stroke = size / 12;
		float left = (getWidth() - size) / 2 + stroke / 2;
		float top = (getHeight() - size) / 2 + stroke / 2;
		mRect.set(left, top, left + size - stroke, top + size - stroke);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0xFFDDDDDD);
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		mPaint.setColor(0xFF1E88E5);
		// -90 degrees is the top, and the sweep runs clockwise: 25 percent sweeps 90 degrees.
		canvas.drawArc(mRect, -90, 360 * mProgress / 100, false, mPaint);
	}
}
