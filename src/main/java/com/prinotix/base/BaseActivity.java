/*
 * Every screen that extends this class reports itself to Tencent push on resume and pause, and
 * logs page begin and end through GB's MTA helpers.
 */
package com.prinotix.base;

import android.app.Activity;

import com.prinotix.gobal.GB;
import com.tencent.android.tpush.XGPushManager;

/**
 * 普通页面的基类: 推送统计与MTA页面统计
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		//腾讯推送统计
		XGPushManager.onActivityStarted(this);
		//腾讯MTA统计
		GB.tencentMtaBegin(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//腾讯推送统计
		XGPushManager.onActivityStoped(this);
		//腾讯MTA统计
		GB.tencentMtaEnd(this);
	}
}
