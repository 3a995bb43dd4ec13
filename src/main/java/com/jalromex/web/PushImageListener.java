/*
 * Turns a type 1 push message into a notification once its image load ends. The land page becomes
 * a tel: link when landPageType is "2". All other fields go straight to NotificationBuilder, which
 * posts on construction.
 */
package com.jalromex.web;

import android.graphics.Bitmap;

import com.jalromex.web.util.ImageNotification;
import com.jalromex.web.util.NotificationBuilder;

import org.json.JSONObject;

/**
 * Posts a type 1 push message's notification with its image, or without it when the image could
 * not be had.
 */
final class PushImageListener implements ImageNotification.Listener {
	final PushCallback callback;

	PushImageListener( PushCallback origin ){
		callback = origin;
	}

	@Override
	public final void onImage(JSONObject data, Bitmap image) {
		String landPage = data.optString("landPage", "");
		if("2".equals(data.optString("landPageType", "1")))
		{
			// The number is what follows the last "&url=", minus the final character:
			// "a?x=1&url=5551234;" gives "tel:5551234".
			int start = landPage.lastIndexOf("&url=") + 5;
			landPage = "tel:" + landPage.substring(start, landPage.length() -1);
		}
		new NotificationBuilder(
			callback.task.service,
			data.optString("title", ""),
			data.optString("content", ""),
			1,
			Integer.valueOf(data.optString("forceClick", "0")),
			"0",
			(int) (System.currentTimeMillis() % Integer.MAX_VALUE),
			landPage,
			String.valueOf(data.optInt("adId", 0)),
			String.valueOf(data.optInt("materId", 0)),
			String.valueOf(data.optInt("weight", 0)),
			image
		);
	}
}
