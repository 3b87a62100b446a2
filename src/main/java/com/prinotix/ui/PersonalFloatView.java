/*
 * Declares a plain View with the three standard constructors and no drawing or behavior of its
 * own, so it can be placed in layouts.
 */
package com.prinotix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PersonalFloatView extends View {

	public PersonalFloatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PersonalFloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PersonalFloatView(Context context) {
		super(context);
	}

}
