/*
 * Formats a Date as year-month-day text in the default time zone, using a new formatter on each
 * call.
 */
package com.prinotix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

	/** 日期的天: yyyy-MM-dd */
	public static String getDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}
}
