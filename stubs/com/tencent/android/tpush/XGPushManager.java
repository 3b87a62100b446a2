/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushManager, written from this app's callers
 * (WelcomeActivity, BrowserActivity report their start and stop to the push service). There is no push
 * service here: the calls are logged. Pushes reach the app as broadcasts to its receiver (TxXGReceiver).
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.util.Log;

public class XGPushManager {
	private static final String TAG = "XGPushManager";

	public static void onActivityStarted(Activity activity) {
		Log.d(TAG, "onActivityStarted " + activity.getClass().getName());
	}

	public static void onActivityStoped(Activity activity) {
		Log.d(TAG, "onActivityStoped " + activity.getClass().getName());
	}
}
