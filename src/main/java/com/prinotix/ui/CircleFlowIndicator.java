/*
 * Draws a row of dots for a ViewFlow. The dot count comes from getmSideBuffer, not the adapter's
 * count, and the dot at currentPosition modulo that count is opaque while the others are
 * translucent. ViewFlow pushes page changes through onSwitched. Until setViewFlow is called, the
 * count is zero, so the view measures only its padding and draws nothing.
 */
package com.prinotix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.prinotix.imp.FlowIndicator;

/**
 * 每张广告一个圆点，当前的一个实心高亮。点数取ViewFlow的实际图片张数(getmSideBuffer)。
 */
public class CircleFlowIndicator extends View implements FlowIndicator {
	private ViewFlow viewFlow;
	private int currentPosition = 0;
	private final float radius;
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A radius of 4 dp in pixels; at density 2 that is 8 px.
		radius = 4 * context.getResources().getDisplayMetrics().density;
		activePaint.setColor(0xFFFFFFFF);
		// Alpha 0x66 makes inactive dots about 40% opaque white.
		inactivePaint.setColor(0x66FFFFFF);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		// Reading the current position here lights the right dot before the first switch.
		currentPosition = view.getSelectedItemPosition();
		// A new ViewFlow can change the dot count, and with it the measured width.
		requestLayout();
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		currentPosition = position;
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		// 圆点只在切换时变化
	}

	private int getCount() {
		return viewFlow == null ? 0 : viewFlow.getmSideBuffer();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// The width is count diameters plus (count - 1) one-diameter gaps. For example, 3 dots
		// with radius 8 give 48 + 32 = 80 px plus padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + (count > 0 ? count * 2 * radius + (count - 1) * 2 * radius : 0));
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count <= 0)
			return;
		float step = 4 * radius;
		float total = count * 2 * radius + (count - 1) * 2 * radius;
		// Centres the dot row horizontally inside the padded area.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// The modulo maps positions of an endless adapter back onto a dot; position 7 with 3
		// images lights dot 1.
		int current = currentPosition % count;
		// Dot centres sit 4 radii apart: one diameter for the dot and one for the gap.
		for (int i = 0; i < count; i++)
			canvas.drawCircle(left + radius + i * step, cy, radius, i == current ? activePaint : inactivePaint);
	}
}
