/*
 * Wraps a WebView that runs JavaScript with network images blocked, exposes a UserObject to pages
 * as "mobile", and reports each page start and finish as a broadcast. loadUrl and link navigation
 * both pass through setBridge first. setBridge keeps or removes the "mobile" object according to
 * the URL's authority before the page loads.
 */
package com.prinotix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinotix.gobal.GB;
import com.prinotix.object.UserObject;
import com.prinotix.utils.PreferenceUtil;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class UserWebView {
	public WebView webview;
	public String htmlstr;
 
	// Action names are prefixed with the package name from GB. R1 is sent on page start and R2 on
	// page finish, each with the URL under "load_url".
	public static String UWV_R1=GB.getPackName()+"UserWebView.PageStart";
	public static String UWV_R2=GB.getPackName()+"UserWebView.PageLoad";
	public static String UWV_GET_HTML=GB.getPackName()+"UserWebView.GetHtml";
	
	public static String UWV_THIRD_PART=GB.getPackName()+"UserWebView.ThirdPart";
	
	public UserWebView() {
		initWV();
	}
	
	private void initWV(){
		webview=new WebView(GB.cx);
		
		// Saves the WebView's default user agent once, when none is stored, before it is
		// overwritten with GB.user_agent below.
		if(PreferenceUtil.getString("useragent")==null||
				PreferenceUtil.getString("useragent").equals(""))
			PreferenceUtil.putString("useragent", 
					webview.getSettings().getUserAgentString());
		
		webview.getSettings().setUserAgentString(GB.user_agent);
		webview.getSettings().setJavaScriptEnabled(true);
		
		webview.getSettings().setBlockNetworkImage(true); 
		
		webview.addJavascriptInterface(new UserObject(), "mobile");
		
		//初始化webview 
		webview.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					setBridge(url);
					// Returning false lets the WebView load the URL itself after setBridge has
					// run.
					return false;
				}

				@Override
				public void  onPageStarted (WebView view, String url, Bitmap favicon){
				     super.onPageStarted(view, url, favicon);
				     
				     sendReceiver(UWV_R1,url); 
				}
			
				@Override
				public void  onPageFinished (WebView view, String url){
					super.onPageFinished(view, url);
			       
					sendReceiver(UWV_R2,url); 
			   }
		});
	}
	
	@SuppressLint("NewApi")
	public  void clearCookies() {
        // API 21 added removeAllCookies with a callback (null here); older versions use the
        // removeAllCookie call.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }
 
	private void sendReceiver(String filter,String url){
		Intent intent=new Intent();

		intent.setAction(filter);  
		intent.putExtra("load_url", url);   
		intent.setPackage(GB.cx.getPackageName());//只发给本应用
		GB.cx.sendBroadcast(intent);
	}

	//js 对象 "mobile" 只给站点自己的页面
	private void setBridge(String url){
		if(url.startsWith("javascript:"))
			return;
		// getAuthority includes the port, so a page on the same host but another port loses the
		// object.
		String host=Uri.parse(url).getAuthority();
		if(host!=null&&host.equals(Uri.parse(GB.site).getAuthority()))
			webview.addJavascriptInterface(new UserObject(), "mobile");
		else
			webview.removeJavascriptInterface("mobile");
	}
	
	public void loadUrl(String url) {
		// Posting to GB.handler runs the bridge update and then the load on that handler's thread.
		GB.handler.post(new Runnable(){

			@Override
			public void run() {
				setBridge(url);
				webview.loadUrl(url);
			}
		
		});
	}
	
	public Handler handler=new Handler();
	
}
