/*
 * Shows the guide layout once; tapping the OK image stores is_first_start as false and replaces
 * this screen with MainActivity.
 */
package com.prinotix.juanpi000;

import android.os.Bundle;
import android.view.View;

import com.prinotix.base.BaseActivity;
import com.prinotix.gobal.GB;
import com.prinotix.juanpi013.R;
import com.prinotix.utils.PreferenceUtil;

/**
 * 引导页: 第一次启动时显示, 点击按钮进入首页
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

	private View guide_start_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		guide_start_btn = findViewById(R.id.okImageView);
		guide_start_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okImageView:
			//引导页已看过
			PreferenceUtil.putBoolean("is_first_start", false);
			// The key "null" opens MainActivity without an extra, and finishing removes the guide
			// from the back stack, so Back never returns to it.
			GB.openActivityAndDeleteCurrent(GuideActivity.this, MainActivity.class, "null", null);
			break;
		}
	}
}
