/*
 * Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare (mob.com), written from this app's callers
 * (BrowserActivity.openMyShare): keeps what is set; show(context) opens Android's own share chooser
 * (ACTION_SEND, text/plain) with the title as subject and chooser title, and the text followed by the URL
 * (unless the text already holds it). The ShareSDK-only settings (SSO, dialog mode, image, comment, site)
 * are kept but play no part in Android's chooser.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String title;
	private String titleUrl;
	private String text;
	private String imageUrl;
	private String url;
	private String comment;
	private String site;
	private String siteUrl;
	private boolean ssoDisabled;
	private boolean dialogMode;

	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setDialogMode() {
		dialogMode = true;
	}

	/** 打开系统的分享选择框 */
	public void show(Context context) {
		String link = url != null ? url : titleUrl;
		String body = text != null ? text : "";
		if (link != null && link.length() > 0 && !body.contains(link))
			body = body.length() > 0 ? body + " " + link : link;

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null)
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body);

		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
