package com.jalromex.web.view;

import android.graphics.Bitmap;

import com.jalromex.web.util.Utils;

/**
 * The image at a url.
 */
public final class WebImage {
	private final String url;

	public WebImage(final String url) {
		this.url = url;
	}

	/** @return the image, or null when it cannot be had; call it off the main thread */
	final Bitmap getBitmap() {
		// Nothing is cached, so each call fetches the url again.
		return Utils.loadBitmap(this.url);
	}
}
