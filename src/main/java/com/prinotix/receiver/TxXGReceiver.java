/*
 * Opens the address carried in a push's url extra, and ignores a missing or empty one. If
 * GB.isSetup is false, it stores the url in GB and starts WelcomeActivity. Otherwise it starts
 * BrowserActivity with the url and also broadcasts XG with the url to this package only.
 */
package com.prinotix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi000.WelcomeActivity;

/**
 * 信鸽推送接收器: 推送带有地址 (extra "url") 时打开该地址
 */
public class TxXGReceiver extends BroadcastReceiver {

	// 通知已打开的浏览器页加载推送地址
	public static String XG = GB.getPackName() + "XG";

	@Override
	public void onReceive(Context context, Intent intent) {
		String url = intent.getStringExtra("url");
		if (url == null || url.equals(""))
			return;
		if (!GB.isSetup) {
			// 程序没有运行: 启动程序, 首页再打开浏览器
			GB.isSetupFromTxReceiver = true;
			GB.isSetupFromTxReceiver_url = url;
			Intent start = new Intent(context, WelcomeActivity.class);
			// A receiver's Context has no activity task of its own, so Android needs
			// FLAG_ACTIVITY_NEW_TASK to start an activity from here.
			start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		} else {
			// 程序运行中: 直接打开浏览器
			Intent browser = new Intent(context, BrowserActivity.class);
			browser.putExtra("url", url);
			browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(browser);

			Intent xg = new Intent(XG);
			xg.putExtra("url", url);
			xg.setPackage(context.getPackageName());// 只发给本应用
			context.sendBroadcast(xg);
		}
	}
}
