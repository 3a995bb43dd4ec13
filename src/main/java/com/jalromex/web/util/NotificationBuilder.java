package com.jalromex.web.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalromex.web.activity.CallActivity;
import com.jalromex.web.activity.MyActivity;
import com.telrilio.dltgwzx4.R;

/**
 * Posts a message's notification at once under notifyId. Its click: for type 1, CallActivity,
 * which counts the click and dials or browses the land page; for any other type, the land page in
 * MyActivity.
 */
public final class NotificationBuilder {

	/**
	 * This posts the same notification without a large icon.
	 */
	public NotificationBuilder(Context context, String title, String content, int type, int actionType, String id,
			int notifyId, String landPage, String adId, String materId, String weight) {
		this(context, title, content, type, actionType, id, notifyId, landPage, adId, materId, weight, null);
	}

	/** The same notification, showing image when it is not null. */
	public NotificationBuilder(Context context, String title, String content, int type, int actionType, String id,
			int notifyId, String landPage, String adId, String materId, String weight, Bitmap image) {
		Intent intent;
		// Only type 1 carries the ad fields to CallActivity. Other types open landPage as
		// MyActivity's "url" extra, and that extra makes MyActivity skip the logo.
		if (type == 1) {
			intent = new Intent(context, CallActivity.class);
			intent.putExtra("landPage", landPage);
			intent.putExtra("adId", adId);
			intent.putExtra("materId", materId);
			intent.putExtra("weight", weight);
		} else {
			intent = new Intent(context, MyActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("url", landPage);
		}
		// The context may be a service, and starting an activity from outside an activity needs a
		// new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, notifyId, intent, 0));
		if (image != null) {
			builder.setLargeIcon(image);
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification already under notifyId is replaced.
		manager.notify(notifyId, builder.build());
	}
}
