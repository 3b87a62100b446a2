/*
 * Converts dp to px, rounding to the nearest pixel: 10 dp at density 1.5 gives (int) 15.5 = 15.
 */
package com.prinotix.utils;

import android.content.Context;

/**
 * 单位换算
 */
public class DensityUtils {

	/** dp 转 px */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
