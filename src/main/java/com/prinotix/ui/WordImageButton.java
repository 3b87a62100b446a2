/*
 * Draws the content description in white 13sp text centred on top of the image. It draws the text
 * only when the button has a click listener.
 */
package com.prinotix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * 只有图片的按钮：在图片上写出它的字 (android:contentDescription)。
 * 没有点击事件的按钮 (如头部右侧透明的占位按钮) 不写字。
 */
public class WordImageButton extends ImageButton {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// 13sp is turned into pixels with the display metrics, so the text follows the screen
		// density and the user's font scale.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
				getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		if (word == null || !hasOnClickListeners())
			return;
		// Ascent is negative, so (height - ascent - descent) / 2 puts the text's middle on the
		// view's middle. For example, height 100 with ascent -12 and descent 3 gives a baseline of
		// 54.5.
		canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
