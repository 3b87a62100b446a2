/*
 * Draws a loading spinner: a faint full ring with a 60-degree red arc on top. spin starts a
 * self-driven loop in which each onDraw advances the arc 10 degrees and schedules another draw 20
 * ms later. stopSpinning clears the flag and resets the arc to the top.
 */
package com.prinotix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载中的转圈：spin()开始旋转，stopSpinning()停止。
 */
public class ProgressWheel extends View {
	private static final int BAR_LENGTH = 60;
	private static final int SPIN_SPEED = 10;
	private static final int DELAY_MILLIS = 20;
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private final float barWidth;
	private final int defaultSize;
	private int progress = 0;
	private boolean isSpinning = false;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		barWidth = 4 * density;
		// A default of 40 dp is used when the layout does not impose an exact size.
		defaultSize = (int) (40 * density);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(barWidth);
		rimPaint.setColor(0x33000000);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		barPaint.setColor(0xFFFF464E);
	}

	public void spin() {
		isSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		progress = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Subtracting the stroke width keeps the whole stroke inside the view. For example, an 80
		// px view with an 8 px bar gives r = 36, so the outer edge of the stroke sits at 40 px.
		float r = (Math.min(w, h) - barWidth) / 2;
		float cx = getPaddingLeft() + w / 2;
		float cy = getPaddingTop() + h / 2;
		bounds.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// Angles count clockwise from three o'clock, so subtracting 90 puts progress 0 at twelve
		// o'clock.
		canvas.drawArc(bounds, progress - 90, BAR_LENGTH, false, barPaint);
		if (isSpinning) {
			// Ten degrees per frame is one turn every 36 frames, about 720 ms at 20 ms each, not
			// counting draw time.
			progress = (progress + SPIN_SPEED) % 360;
			// The loop ends on the first draw after stopSpinning, because the flag is checked
			// before the next frame is scheduled.
			postInvalidateDelayed(DELAY_MILLIS);
		}
	}
}
