/*
 * Runs manually instead of asserting anything. It starts the welcome activity, follows the intent
 * it launches and passes through the guide screen when that is the target. It then builds the main
 * activity and prints its tab labels and the first category's items.
 */
package com.prinotix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotix.juanpi000.GuideActivity;
import com.prinotix.juanpi000.MainActivity;
import com.prinotix.juanpi000.WelcomeActivity;
import com.prinotix.juanpi013.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 启动: 在 Robolectric 中从启动页 WelcomeActivity 打开应用, 跟着它到首页, 打印首页显示的内容.
 * mvn -q test -Dtest=Launcher (替身站点在本机空闲端口启动)
 */
public class Launcher extends SiteTest {
	@Test
	public void start() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The next activity may be started later, so peek polls without consuming the intent that
		// getNextStartedActivity takes below.
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		System.out.println("启动: " + intent.getComponent().getShortClassName());
		// When the guide screen is the target, clicking its OK image yields the intent used to
		// build the main screen.
		if (intent.getComponent().getClassName().equals(GuideActivity.class.getName())) {
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
			guide.findViewById(R.id.okImageView).performClick();
			intent = shadowOf(guide).getNextStartedActivity();
			System.out.println("引导页之后: " + intent.getComponent().getShortClassName());
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		LinearLayout tabs = main.findViewById(R.id.jp_indicator_text_container);
		// Waits for both the tabs and a non-empty first category, because the loop below reads
		// subCategoryItems.get(0).
		waitFor(() -> tabs.getChildCount() > 0 && !main.subCategoryItems.get(0).isEmpty());
		for (int i = 0; i < tabs.getChildCount(); i++)
			System.out.println("标签: " + ((TextView) tabs.getChildAt(i)).getText());
		for (ArrayList<ArrayList<String>> row : main.subCategoryItems.get(0))
			for (ArrayList<String> item : row)
				System.out.println("商品: " + item.get(1) + "  ¥" + item.get(2) + "  原价 " + item.get(3) + "  " + item.get(4));
	}
}
