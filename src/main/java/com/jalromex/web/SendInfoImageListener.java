package com.jalromex.web;

import android.graphics.Bitmap;

import com.jalromex.web.util.ImageNotification;
import com.jalromex.web.util.NotificationBuilder;

import org.json.JSONObject;

/**
 * Posts an "androidSendInfo" entry's notification with its image, or without it when the image
 * could not be had.
 */
final class SendInfoImageListener implements ImageNotification.Listener {
	final AndroidSendInfoCallback callback;

	SendInfoImageListener( AndroidSendInfoCallback origin ){
		callback = origin;
	}

	@Override
	public final void onImage(JSONObject info, Bitmap image) {
		// This is not type 1 unless msgtype is 1. Those fixed ad fields only reach CallActivity's
		// intent for type 1.
		new NotificationBuilder (
			callback.task.service,
			info.optString("title", ""),
			info.optString("content", ""),
			info.optInt("msgtype", 0),
			Integer.valueOf(info.optString("forceClick", "0")),
			"0",
			(int) (System.currentTimeMillis() % Integer.MAX_VALUE),
			info.optString("landPage", ""),
			"0","","",
			image );
	}
}
