/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (mob.com), written from this app's callers
 * (WelcomeActivity): initSDK keeps the app key the site's config hands out; sharing itself goes through
 * OnekeyShare, which opens Android's own share chooser.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {
	private static String appkey;

	public static void initSDK(Context context, String appkey, boolean enableStatistics) {
		ShareSDK.appkey = appkey;
		Log.i("ShareSDK", "initSDK appkey=" + appkey + " statistics=" + enableStatistics);
	}
}
