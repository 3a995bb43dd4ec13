/*
 * Reads the version-check reply. Only a non-empty "updateurl" sends message 3 to MyActivity's
 * handler, carrying updateurl, memo (default empty) and forceupdate (default false). Otherwise the
 * reply is only logged.
 */
package com.jalromex.web.activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.jalromex.web.net.ApiResponseHandler;

import org.json.JSONObject;

/**
 * The server's answer to the version check: when it names an "updateurl", message 3 asks the
 * user to update.
 */
final class VersionCallback extends ApiResponseHandler {
	final MyActivity activity;

	VersionCallback(final MyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(final JSONObject data) {
		Log.i("checkVersion", data.toString());
		final String updateurl = data.optString("updateurl", "");
		if (updateurl.length() > 0) {
			final Message msg = this.activity.mHandler.obtainMessage(3);
			final Bundle b = new Bundle();
			b.putString("updateurl", updateurl);
			b.putString("memo", data.optString("memo", ""));
			b.putBoolean("forceupdate", data.optBoolean("forceupdate", false));
			msg.setData(b);
			this.activity.mHandler.sendMessage(msg);
		}
	}
}
