package com.jalromex.web.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalromex.web.MyApplication;
import com.telrilio.dltgwzx4.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shared helpers: the debug log, the connection's type, images and the tenant setting.
 */
public final class Utils {
	private static final String TAG = "Utils";

	/** The tenant the share link carries. */
	public static final String tenantId = MyApplication.getAppContext().getString(R.string.tenant_id);

	/** "wifi", or the mobile APN's name in lower case ("cmwap" goes through the carrier's proxy). */
	public static String netType = "";

	/** Logs the calling method. */
	public static void log() {
		Log.d(TAG, caller());
	}

	/** Logs the calling method, at the verbose level the download's steps use. */
	public static void trace() {
		Log.v(TAG, caller());
	}

	private static String caller() {
		// Frame 0 is caller(), frame 1 is log() or trace(), and frame 2 is the method being
		// logged. caller() must only be called from those two.
		final StackTraceElement e = new Throwable().getStackTrace()[2];
		return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
	}

	public static void updateNetType() {
		final ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network leaves netType empty.
		if (info == null) {
			netType = "";
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			netType = "wifi";
		} else {
			// The APN name is lower-cased, for example "CMWAP" becomes "cmwap". A missing name
			// gives "".
			netType = info.getExtraInfo() == null ? "" : info.getExtraInfo().toLowerCase();
		}
	}

	/**
	 * @return the url to connect to through the carrier's WAP proxy, and the host for the
	 *         X-Online-Host header
	 */
	public static String[] splitCmwapUrl(final String url) {
		// The url must contain "://". Without it, hostStart becomes 2.
		final int hostStart = url.indexOf("://") + 3;
		int pathStart = url.indexOf('/', hostStart);
		if (pathStart < 0) {
			pathStart = url.length();
		}
		final String proxy = MyApplication.getAppContext().getString(R.string.cmwap_proxy);
		return new String[] { "http://" + proxy + url.substring(pathStart), url.substring(hostStart, pathStart) };
	}

	/** @return the image at url, or null when it cannot be had */
	public static Bitmap loadBitmap(final String url) {
		// This must run off the main thread. A network error or an undecodable body gives null.
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				final InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (final Exception e) {
			Log.w(TAG, "loadBitmap " + url + ": " + e);
			return null;
		}
	}

	public static byte[] bitmapToBytes(final Bitmap bitmap, final boolean recycle) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The bitmap is recycled only after compressing, since compressing a recycled bitmap
		// fails.
		if (recycle) {
			bitmap.recycle();
		}
		return out.toByteArray();
	}

	public static Bitmap scaleBitmap(final Bitmap bitmap, final double width, final double height) {
		// Sizes are truncated, for example 99.9 becomes 99.
		return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
	}

	public static int dpToPx(final int dp) {
		// This uses the system's density and rounds half up. For example, 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
