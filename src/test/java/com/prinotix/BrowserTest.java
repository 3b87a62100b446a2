/*
 * Opens BrowserActivity the way tapping a product does after tom logs in. It checks the header
 * title, refresh, back, the like button and share. Like and uid requests are run by calling the
 * UserObject bridge directly, as the page script would, then waiting until the broadcast answers
 * change the button's look.
 */
package com.prinotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.prinotix.gobal.GB;
import com.prinotix.juanpi000.BrowserActivity;
import com.prinotix.juanpi013.R;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;

/** 浏览器 (工作 7) 与 喜欢的答复 */
public class BrowserTest extends SiteTest {

	/** tom 登录后, 如同点了商品 iid 那样打开浏览器 (title 为 null 时不带标题) */
	private BrowserActivity openProduct(String iid, String title) throws IOException {
		initApp();
		UserTest.browse(GB.site + "?m=user&a=login", "username=tom&password=123456");
		// The product address is GB.jumpurl_iid with its |iid| placeholder replaced by the product
		// id.
		String url = GB.jumpurl_iid.replace("|iid|", iid);
		Intent i = new Intent().putExtra("url", url).putExtra("iid", iid).putExtra("titleUrl", url)
				.putExtra("imageUrl", GB.site + "img/" + iid + ".png");
		if (title != null)
			i.putExtra("title", title);
		return Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
	}

	/** 喜欢按钮的样子: 图标背景的资源和文字 */
	private static String look(BrowserActivity b) {
		// The resource the background was created from shows the button's state: favor, unfavor,
		// or the raw id when it is neither.
		int res = shadowOf(b.browser_like.getBackground()).getCreatedFromResId();
		return (res == R.drawable.ic_favor_s ? "favor " : res == R.drawable.ic_unfavor_s ? "unfavor " : res + " ")
				+ b.browser_like_text.getText();
	}

	@Test
	public void browser() throws IOException {
		BrowserActivity b = openProduct("1001", null);
		WebView web = b.findViewById(R.id.browser_webview);
		String page = "https://detail.m.tmall.com/item.htm?id=1001";
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		TextView head = b.findViewById(R.id.text_headcenter);
		assertEquals("浏览器", head.getText().toString());
		// Without a title extra, a finished page sets the header from the page's site; here the
		// tmall page gives 天猫商城.
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		assertEquals("天猫商城", head.getText().toString());

		TextView refresh = b.findViewById(R.id.btn_headright_register);
		assertEquals("刷新", refresh.getText().toString());
		refresh.performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// Back with no history reloads nothing new. Once canGoBack is true, back runs
		// history.go(-1) as a javascript url.
		b.browser_back.performClick();
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).setCanGoBack(true);
		b.browser_back.performClick();
		assertEquals("javascript:history.go(-1);", shadowOf(web).getLastLoadedUrl());

		// 共享 WebView 打开站点后, 取 uid, 再问 likeurl: tom 喜欢 1001
		assertEquals("unfavor 收藏", look(b));
		UserTest.pageLoaded(GB.site);
		// After the site page loads, the shared WebView asks the page to call ready_get_uid. The
		// test makes that call itself, and the uid answer leads to the likeurl check, which shows
		// 1001 as already liked.
		assertEquals("javascript:mobile.ready_get_uid();", GB.g_webview.webview.getUrl());
		UserTest.bridge().ready_get_uid();
		waitFor(() -> look(b).equals("favor 已收藏"));
		assertEquals("1", GB.uid);

		// 点喜欢: 页面脚本调用 mobile.like, 站点取消收藏
		b.browser_like.performClick();
		// Idling the main looper runs the work the click posted before the shared WebView's url is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:mobile.like('1001');", GB.g_webview.webview.getUrl());
		UserTest.bridge().like("1001");
		waitFor(() -> look(b).equals("unfavor 收藏"));

		b.browser_share.performClick();
		Intent chooser = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(GB.jumpurl_iid.replace("|iid|", "1001")));
	}

	@Test
	public void likeAnswer() throws IOException {
		BrowserActivity b = openProduct("1004", "夏季长裙");
		// With the uid already set, the like click needs no uid lookup first.
		GB.uid = "1";
		// 没喜欢过 1004: 点喜欢 -> 收藏成功 (不含"取消") -> 已收藏的样子
		b.browser_like.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		UserTest.bridge().like("1004");
		waitFor(() -> look(b).equals("favor 已收藏"));

		// 在别处取消了收藏; 站点页面加载完, uid 已知, 直接问 likeurl -> 没喜欢的样子
		UserTest.browse(GB.site + "?m=item&a=like&id=1004", null);
		UserTest.pageLoaded(GB.site);
		waitFor(() -> look(b).equals("unfavor 收藏"));
		// 有标题时页头不按域名改
		WebView web = b.findViewById(R.id.browser_webview);
		// With a title extra, a finished page leaves the header as 浏览器.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://detail.m.tmall.com/item.htm?id=1004");
		assertEquals("浏览器", ((TextView) b.findViewById(R.id.text_headcenter)).getText().toString());
	}
}
