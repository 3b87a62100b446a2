/*
 * Reuses RegisterActivity with its own layout, title and site page, set before
 * RegisterActivity.onCreate reads them.
 */
package com.prinotix.juanpi000;

import com.prinotix.juanpi013.R;

/**
 * 忘记密码: 显示站点的找回密码页
 */
public class ForgetPasswordActivity extends RegisterActivity {
	{
		layout = R.layout.activity_forget_password;
		title = R.string.forget_password;
		page = "?m=user&a=findpwd";
	}
}
