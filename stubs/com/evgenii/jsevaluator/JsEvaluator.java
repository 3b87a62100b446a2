/*
 * Stand-in for JsEvaluator's com.evgenii.jsevaluator.JsEvaluator (evgenyneu/js-evaluator-for-android),
 * written from this app's callers (SearchActivity encodes the search keyword with encodeURIComponent):
 * evaluate(js, callback) runs the script with Rhino (org.mozilla:rhino) on a background thread and hands
 * its result, as a string, to the callback on the main thread. A script that throws gives no callback
 * (as with the library, whose WebView then returns nothing); the error is logged.
 */
package com.evgenii.jsevaluator;

import org.mozilla.javascript.Scriptable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evgenii.jsevaluator.interfaces.JsCallback;

public class JsEvaluator {
	private static final String TAG = "JsEvaluator";

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public JsEvaluator(Context context) {
		// The context is only stored. The library builds its hidden WebView from it; no WebView is
		// made here.
		mContext = context;
	}

	public void evaluate(final String js, final JsCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result;
				org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
				try {
					rhino.setOptimizationLevel(-1);
					Scriptable scope = rhino.initStandardObjects();
					Object value = rhino.evaluateString(scope, js, "JsEvaluator", 1, null);
					result = org.mozilla.javascript.Context.toString(value);
				} catch (RuntimeException e) {
					Log.e(TAG, "evaluate failed: " + js, e);
					return;
				} finally {
					org.mozilla.javascript.Context.exit();
				}
				if (callback != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(result);
						}
					});
				}
			}
		}, TAG).start();
	}
}
