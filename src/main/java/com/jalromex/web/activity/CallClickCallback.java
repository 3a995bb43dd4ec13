/*
 * Handles a click report's reply by logging the returned JSON; the stored activity is never read
 * here.
 */
package com.jalromex.web.activity;

import android.app.Activity;
import android.util.Log;

import com.jalromex.web.net.ApiResponseHandler;

import org.json.JSONObject;

/**
 * Logs the server's reply to a click's "clickLog".
 */
class CallClickCallback extends ApiResponseHandler {
	final Activity activity;

	CallClickCallback(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(final JSONObject data) {
		Log.i("clickLog", data.toString());
	}
}
