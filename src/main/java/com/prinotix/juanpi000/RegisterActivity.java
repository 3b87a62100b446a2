/*
 * Shows a site page in an in-app WebView under a header that has a back button and a title.
 * Subclasses change only layout, title and page. onCreate sets the layout, then configures the
 * header, then loads GB.site plus page, so GB.site must already hold the configured site.
 */
package com.prinotix.juanpi000;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;

/**
 * 注册: 显示站点的注册页
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	// 找回密码页 (ForgetPasswordActivity) 只换这三项
	protected int layout = R.layout.activity_register;
	protected int title = R.string.register;
	protected String page = "?m=user&a=register";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain the header ids and R.id.webview used below; otherwise
		// findViewById returns null and setup throws.
		setContentView(layout);
		initHeader();
		initWebView();
	}

	@Override
	public void onClick(View v) {
		// Only the back button has a listener, so it is the only case handled.
		switch (v.getId()) {
		case R.id.btn_headleft:
			finish();
			break;
		}
	}

	public void initHeader() {
		ImageButton btn_headleft = (ImageButton) findViewById(R.id.btn_headleft);
		ImageButton btn_headright = (ImageButton) findViewById(R.id.btn_headright);
		TextView text_headcenter = (TextView) findViewById(R.id.text_headcenter);
		ImageView imageview_headcenter = (ImageView) findViewById(R.id.imageview_headcenter);
		TextView btn_headright_register = (TextView) findViewById(R.id.btn_headright_register);

		btn_headleft.setBackgroundResource(R.drawable.header_left_back_selector);
		// The shared header carries controls for other screens; only the back button and the text
		// title stay visible.
		btn_headright.setVisibility(View.GONE);
		btn_headright_register.setVisibility(View.GONE);
		imageview_headcenter.setVisibility(View.GONE);
		text_headcenter.setVisibility(View.VISIBLE);
		text_headcenter.setText(getString(title));
		// Without an explicit unit, setTextSize uses sp, so the title follows the user's font
		// scale.
		text_headcenter.setTextSize(20);
		btn_headleft.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		WebView webview = (WebView) findViewById(R.id.webview);
		// JavaScript is enabled because the register and password pages are served by the site and
		// may depend on scripts.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUserAgentString(GB.user_agent);
		// Without a WebViewClient, links would open in an external browser instead of this view.
		webview.setWebViewClient(new WebViewClient());// 在本页内打开链接
		webview.loadUrl(GB.site + page);
	}
}
