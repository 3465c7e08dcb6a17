/*
 * Draws a ring-shaped progress indicator from three layers: a background disc, a filled pie slice
 * for the progress, and a smaller background disc on top that hollows the slice into a ring.
 * onMeasure forces the size square and sets both radii, and onLayout sets the center. The setters
 * invalidate the view so that onDraw repaints with the new values.
 */
package ru.talvovan.app_288000005791.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

//циркулярный прогресс бар
public class CircularProgressBar extends View {
	private int centerX, centerY;
	private int radius=0, innerRadius;
	private int measuredWidth=0;
	private int measuredHeight=0;
	/**
	 * At 0, innerRadius equals radius and no ring shows until a thickness is set; at 1 the inner
	 * disc vanishes and the whole slice shows.
	 */
	private float thicknessRatio=0; // толщина кольца (0..1)
	private float percentRatio; // угол процента (0..1)
	
	private int bgColor = Color.parseColor("#1c1c1e"); // цвет бг
	private int circleColor = Color.parseColor("#ffffff"); // цвет фрагмента круга, обозначающий пройденное расстояние
	
	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint myPaint = new Paint();
		
		myPaint.setColor(bgColor);
		canvas.drawCircle(centerX, centerY, radius, myPaint);
		
		myPaint.setColor(circleColor);
		RectF myRect = new RectF();
		myRect.left = centerX - radius;
		myRect.top = centerY - radius;
		myRect.right = centerX + radius;
		myRect.bottom = centerY + radius;
		// The arc starts at 0°, the 3 o'clock position, and sweeps clockwise; for example, 0.25
		// gives 90°, a quarter ring ending at 6 o'clock.
		float angle = 360*percentRatio;
		// useCenter=true draws a pie wedge, which the inner disc then covers to leave only the
		// rim.
		canvas.drawArc(myRect, 0, angle, true, myPaint);
		
		myPaint.setColor(bgColor);
		canvas.drawCircle(centerX, centerY, innerRadius, myPaint);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			// The center is in the view's own coordinates, so the offsets within the parent are
			// removed.
			centerX = (right - left) / 2;
			centerY = (bottom - top) / 2;
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		measuredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// The smaller side wins; for example, a 300×200 spec gives a 200×200 view with radius 100,
		// and a thickness of 0.5 then gives innerRadius 50.
		measuredWidth = measuredHeight = Math.min(measuredWidth, measuredHeight);
		radius = measuredWidth / 2;
		innerRadius = (int) (((float)radius) * (1 - thicknessRatio));
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	public void setBgColor(int color) {
		if (this.bgColor!=color) {
			this.bgColor = color;
			this.invalidate();
		}
	}
	public void setCircleColor(int color) {
		if (this.circleColor!=color) {
			this.circleColor = color;
			this.invalidate();
		}
	}
	/**
	 * Unlike the color setters, this always invalidates, and it recomputes innerRadius from the
	 * radius of the last measure pass.
	 */
	public void setCircleThicknessRatio(float ratio) {
		this.thicknessRatio = ratio;
		this.innerRadius = (int) (((float)radius) * (1 - thicknessRatio));
		this.invalidate();
	}
	/**
	 * Values are clamped to 0..1, so 1.5 draws a full ring and -0.2 draws none.
	 */
	public void setPercentRatio(float value) {
		if (value > 1) value = 1;
		if (value < 0) value = 0;
		this.percentRatio = value;
		this.invalidate();
	}
}
