package com.jalromex.web.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Loads a message's image off the main thread and hands it, or null when it cannot be had, to the
 * listener on the main thread.
 */
public final class ImageNotification {
	public interface Listener {
		void onImage(JSONObject data, Bitmap image);
	}

	final Context context;

	public ImageNotification(final Context context) {
		this.context = context;
	}

	public final void show(final String imgUrl, final JSONObject data, final Listener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		// Fetching the image on the main thread would throw, so it is fetched here.
		new Thread() {
			@Override
			public void run() {
				final Bitmap image = Utils.loadBitmap(imgUrl);
				// The listener is always called, with a null image on any failure, so the message
				// is still posted without a picture.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImage(data, image);
					}
				});
			}
		}.start();
	}
}
