package com.zenranex.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shares a text and an image (the resource imgId, or else the file imgPath) through Android's
 * share chooser.
 */
public class WeiboHandler {
	private String text;
	private int imgId;
	private String imgPath;
	private Context context;

	public static WeiboHandler getInstance(String text, int imgId, String imgPath,
			Context context) {
		WeiboHandler handler = new WeiboHandler();
		handler.text = text;
		handler.imgId = imgId;
		handler.imgPath = imgPath;
		handler.context = context;
		return handler;
	}

	public void post() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Uri img = null;
		if (imgId != 0) {
			img = Uri.parse("android.resource://" + context.getPackageName() + "/" + imgId);
		} else if (imgPath != null && imgPath.length() > 0) {
			img = Uri.fromFile(new File(imgPath));
		}
		if (img != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, img);
		} else {
			intent.setType("text/plain");
		}
		context.startActivity(Intent.createChooser(intent, "分享到"));
	}
}
