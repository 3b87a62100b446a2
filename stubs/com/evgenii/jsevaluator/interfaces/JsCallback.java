/*
 * Stand-in for JsEvaluator's com.evgenii.jsevaluator.interfaces.JsCallback (evgenyneu/js-evaluator-for-android),
 * written from this app's callers (SearchActivity): the result of JsEvaluator.evaluate, on the main thread.
 */
package com.evgenii.jsevaluator.interfaces;

public interface JsCallback {
	/** 脚本的结果(转成字符串) */
	public void onResult(String value);
}
