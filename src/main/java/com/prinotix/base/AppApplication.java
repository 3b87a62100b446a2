/*
 * Stores the application context in GB.cx and, unless GB.debug is set, installs a global crash
 * handler that either restarts the app or, on a repeated crash, exits.
 */
package com.prinotix.base;

import android.app.Application;

import com.prinotix.gobal.GB;
import com.prinotix.utils.PreferenceUtil;

import java.util.Date;

public class AppApplication extends Application
{
	private Thread.UncaughtExceptionHandler restartHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			long lastTime=PreferenceUtil.getLong("last_restart");
			long nowTime=new Date().getTime();
			// A crash within 6000 ms of the last recorded restart exits; a stored 0 means no
			// restart is recorded yet.
			if(lastTime!=0&&nowTime-lastTime<=6000){
				//判断是否是短时间内崩溃的，如果是就直接退出
				System.exit(0);
			}else{
				//否则重启
				PreferenceUtil.putLong("last_restart", nowTime);
				GB.restartApp(GB.cx,100);
			}
		}
	};
	@Override
	public void onCreate()
	{
		super.onCreate();
		GB.cx = getApplicationContext();
		if(!GB.debug) {
			Thread.setDefaultUncaughtExceptionHandler(restartHandler);//全局捕获异常
		}
		
	}
}
