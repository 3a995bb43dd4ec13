/*
 * Runs on MyActivity's thread and applies UI changes by message code. It can close the activity,
 * show an update dialog, swap the logo for the main layout, set the logo background, or finish a
 * share. ShareThread posts code 23 after it builds a request and code 22 after an exception.
 */
package com.jalromex.web.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.jalromex.web.util.Utils;
import com.telrilio.dltgwzx4.R;

final class MyActivityHandler extends Handler {

	final MyActivity activity;

	MyActivityHandler(final MyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 2:
			final String log = "showLogo=" + this.activity.showLogo;
			Utils.log();
			this.activity.close();
			break;
		case 3:
			// Removes queued copies of this message, so one burst shows the dialog only once.
			this.removeMessages(3);
			final Bundle b = msg.getData();
			final String memo = b.getString("memo");
			final String updateurl = b.getString("updateurl");
			final boolean forceupdate = b.getBoolean("forceupdate", false);
			// A forced update passes an empty label for the second button. Otherwise that button
			// gets the update_next string.
			if (forceupdate) {
				this.activity.showWarnDialog(updateurl, memo, "");
			} else {
				this.activity.showWarnDialog(updateurl, memo, this.activity.getString(R.string.update_next));
			}
			break;
		case 4:
			this.activity.mainLayout.setVisibility(View.VISIBLE);
			this.activity.logoLayout.setVisibility(View.GONE);
			this.activity.flipper.setVisibility(View.GONE);
			break;
		case 0:
			this.activity.logoLayout.setBackgroundResource(R.drawable.logo);
			break;
		case 22:
			this.removeMessages(22);
			this.activity.pDialog.dismiss();
			Toast.makeText(this.activity, R.string.share_fail, Toast.LENGTH_LONG).show();
			this.activity.pDialog.dismiss();
			break;
		case 23:
			this.removeMessages(23);
			// Sends the request that ShareThread stored on the activity. The send is skipped when
			// the API or the request is null, but the progress dialog is still dismissed.
			if (null != this.activity.api && null != this.activity.req) {
				this.activity.api.sendReq(this.activity.req);
			}
			this.activity.pDialog.dismiss();
			break;
		}
	}

}
