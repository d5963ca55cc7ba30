/*
 * Draws a traffic chart: a grey band 168dp high with a filled shape whose left edge rises to the
 * start value and whose right edge rises to the end value, joined by a straight line. Colours and
 * initial values come from the LineChartItemView attributes. setValue stores new values and
 * redraws, and setMaxValue changes the value-to-pixel scale. onDraw turns the values into y
 * coordinates and passes them to draw, which builds the shape.
 */
package com.app.chonglangbao.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.app.chonglangbao.R;
import com.app.chonglangbao.utils.AppUtil;
import com.app.chonglangbao.utils.LayoutUtil;

/**
 * 流量图
 * 
 */
public class TrafficFlowLineChart extends View {

	// 曲线背景色
	private int backgroundColor;
	private int backgroundLineColor;
	// 边框粗细
	private float strokenWidth;
	private int valueColor;
	private int endValue;
	private int startValue;

	private Paint bgPaint;
	private Paint valuePaint;
	/**
	 * Pixels per value unit; until setMaxValue runs, 300 units span the band.
	 */
	private double scale = AppUtil.dip2px(getContext(), 168) / 300;

	public TrafficFlowLineChart(Context context) {
		super(context);
		// With no attribute set, every colour and value falls back to the defaults in initView.
		initView(null, 0);
	}

	public TrafficFlowLineChart(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initView(attrs, 0);
	}

	public TrafficFlowLineChart(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs, defStyle);
	}

	private void initView(AttributeSet attrs, int defStyle) {
		TypedArray typearr = getContext().obtainStyledAttributes(
				attrs, R.styleable.LineChartItemView, defStyle, 0);
		backgroundColor = typearr.getColor(
				R.styleable.LineChartItemView_backgroundColor, 0xFFd5d5d5);
		backgroundLineColor = typearr.getColor(
				R.styleable.LineChartItemView_backgroundLineColor, 0xFFdddddd);
		valueColor = typearr
				.getColor(R.styleable.LineChartItemView_valueColor, 0x4D0069D3);
		strokenWidth = typearr.getDimension(R.styleable.LineChartItemView_strokenWidth,
				LayoutUtil.dip2px(getContext(), 5));

		// Both values are read as dimensions and truncated to int; the default 0 puts that edge on
		// the band bottom.
		endValue = (int) typearr
				.getDimension(R.styleable.LineChartItemView_endValue, 0);
		startValue = (int) typearr
				.getDimension(R.styleable.LineChartItemView_startValue, 0);
		typearr.recycle();

		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setStyle(Paint.Style.FILL);
		bgPaint.setStrokeWidth(LayoutUtil.dip2px(getContext(), 1.0f));

		valuePaint = new Paint();
		valuePaint.setColor(valueColor);
		valuePaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		bgPaint.reset();

		bgPaint.setColor(backgroundColor);
		canvas.drawRect(0, 0, getWidth(), getViewHeight(), bgPaint);

		bgPaint.setColor(backgroundLineColor);
		canvas.drawLine(0, 0, 0, getHeight(), bgPaint);
		int bottom = (int) getViewHeight();
		// Higher values sit higher, and a scaled height above the band is clamped to the top. For
		// example, band 504px, scale 0.45 and value 1200 give 504 - 540 = -36, which is drawn at
		// 0.
		int y = (int) (getViewHeight() - startValue * scale);
		if (y < 0)
			y = 0;
		int x2 = getWidth();
		int y2 = (int) (getViewHeight() - endValue * scale);
		if (y2 < 0)
			y2 = 0;
		draw(new int[] { bottom, y, x2, y2 }, canvas);
	}

	private float getViewHeight() {
		return AppUtil.dip2px(getContext(), 168);
	}

	public void setMaxValue(double maxValue) {
		// Puts maxValue at 90% of the band: 504px and maxValue 1000 give scale 0.4536, so 1000
		// lands about 454px up. No redraw happens here; the three-argument setValue redraws
		// afterwards.
		scale = AppUtil.dip2px(getContext(), 168) / maxValue * 0.9;
	}

	public void setValue(int fromValue, int toValue, int maxValue) {

		setMaxValue(maxValue);
		setValue(fromValue, toValue);
	}

	public void setValue(int fromValue, int toValue) {

		this.startValue = fromValue;
		this.endValue = toValue;
		invalidate();
	}

	/**
	 * point holds bottom y, left top y, right x and right top y. The path climbs the left edge,
	 * crosses to the right, drops the right edge to the full view height and closes.
	 */
	void draw(int[] point, Canvas canvas) {
		Path path = new Path();
		path.moveTo(0, point[0]);
		path.lineTo(0, point[1]);
		path.lineTo(point[2], point[3]);
		path.lineTo(point[2], getHeight());
		path.close();
		canvas.drawPath(path, valuePaint);
	}

}
