/*
 * Runs one server action per call. sendRequest joins baseUrl and the action, and posts the form on
 * a new thread through post. It parses the body and hands a JSON object, a JSON array or the
 * failure to the handler on the main looper. baseUrl is a shared static, so changing it affects
 * every later request.
 */
package com.jalromex.web.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalromex.web.MyApplication;
import com.telrilio.dltgwzx4.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request's form fields to the server and hands the JSON reply to its handler on the
 * main thread.
 */
public final class ApiClient {
	/** The server's root, ending in "/"; MyService replaces it with the "server" preference. */
	public static String baseUrl = MyApplication.getAppContext().getString(R.string.api_url);

	public static void sendRequest(final Context context, final String action, final DHotelRequestParams params, final ApiResponseHandler handler) {
		final String url = baseUrl + action;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Object reply;
				try {
					// A bare string, number or boolean body becomes a failure, so handlers see
					// only objects, arrays or errors.
					reply = new JSONTokener(post(url, params.toString())).nextValue();
					if (!(reply instanceof JSONObject) && !(reply instanceof JSONArray)) {
						throw new IOException("not JSON: " + reply);
					}
				} catch (final Exception e) {
					// Network, HTTP status and parse errors all travel as the result object.
					reply = e;
				}
				final Object result = reply;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (result instanceof JSONObject) {
							handler.onSuccess((JSONObject) result);
						} else if (result instanceof JSONArray) {
							handler.onSuccess((JSONArray) result);
						} else {
							handler.onFailure((Throwable) result);
						}
					}
				});
			}
		}.start();
	}

	private static String post(final String url, final String form) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			final OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// Any status but 200, other 2xx codes included, counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Disconnect runs on every path, after success or an exception.
			connection.disconnect();
		}
	}
}
