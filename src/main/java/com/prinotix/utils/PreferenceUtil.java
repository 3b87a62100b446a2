/*
 * Reads and writes typed values in one private SharedPreferences file reached through GB.cx, which
 * must be set first. Each put commits synchronously, so the value is on disk when the call
 * returns.
 */
package com.prinotix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinotix.gobal.GB;

/**
 * SharedPreferences 读写
 */
public class PreferenceUtil {

	private static final String NAME = "juanpi_config";

	private static SharedPreferences sp() {
		return GB.cx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** 没有该值时返回 "" */
	public static String getString(String key) {
		return sp().getString(key, "");
	}

	public static void putString(String key, String value) {
		sp().edit().putString(key, value).commit();
	}

	public static long getLong(String key) {
		// A missing key reads as 0.
		return sp().getLong(key, 0);
	}

	public static void putLong(String key, long value) {
		sp().edit().putLong(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return sp().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		sp().edit().putBoolean(key, value).commit();
	}
}
