// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), which no registry serves:
// show() hands the title, text, url and image to Android's own share chooser (ACTION_SEND).
package cn.sharesdk.onekeyshare;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The SSO, notification, title-URL, site and site-URL setters ignore their arguments here, whereas
 * ShareSDK's OnekeyShare keeps them for the share.
 */
public class OnekeyShare {
	private String title;
	private String text;
	private String imagePath;
	private String url;

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		String body = text == null ? "" : text;
		if (url != null && !body.contains(url))
			body = body.length() == 0 ? url : body + " " + url;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, body);
		File image = imagePath == null ? null : new File(imagePath);
		if (image != null && image.exists()) {
			send.setType("image/*");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
		} else {
			send.setType("text/plain");
		}
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
