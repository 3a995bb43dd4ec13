package com.jalromex.web.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a web image, loaded off the main thread, or a fallback drawable when it
 * cannot be had.
 */
public class SmartImageView extends ImageView {

	public SmartImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Each call starts its own thread. If calls overlap, the one finishing last sets the image.
	 */
	public final void a(final WebImage image, final int fallbackResId) {
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = image.getBitmap();
				// post runs on the view's UI thread, where setting the image is allowed.
				post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							setImageBitmap(bitmap);
						} else {
							// This fallback shows on any failure to load the image.
							setImageResource(fallbackResId);
						}
					}
				});
			}
		}.start();
	}
}
