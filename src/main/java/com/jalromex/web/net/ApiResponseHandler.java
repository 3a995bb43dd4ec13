package com.jalromex.web.net;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reply of an ApiClient request, delivered on the main thread. A reply the handler does not
 * override is logged.
 */
public abstract class ApiResponseHandler {
	private static final String TAG = "ApiClient";

	/**
	 * Every handler must take an object reply. Array replies and failures are only logged unless
	 * overridden.
	 */
	public abstract void onSuccess(JSONObject data);

	public void onSuccess(JSONArray data) {
		Log.i(TAG, data.toString());
	}

	public void onFailure(Throwable error) {
		Log.w(TAG, error.toString());
	}
}
