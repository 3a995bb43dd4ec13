/*
 * Shows an update prompt, and on confirm hands the APK download to MyService and jumps to the home
 * screen while an ongoing notification tracks progress. The service is bound in onCreate through
 * mConnection, which fills serviceBinder once connected. Until then, confirm only shows a toast.
 * Progress arrives on mHandler as message -1 with total and current counts. When the counts match,
 * the notification switches to its finished text, the activity finishes and the package installer
 * opens on the downloaded file.
 */
package com.jalromex.web.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.jalromex.web.MyApplication;
import com.jalromex.web.MyService;
import com.jalromex.web.ServiceBinder;
import com.telrilio.dltgwzx4.R;

import java.io.File;

public class UpdateActivity extends Activity implements OnClickListener {

	MyService serviceBinder;

	private Handler mHandler;
	Notification notification;
	NotificationManager manager;
	private final int NF_ID = 9999;
	private String apkUrl = "", packagename = "";
	/**
	 * Defaults built from app resources during field initialisation. The title and content extras
	 * replace them when present.
	 */
	private String title = MyApplication.getAppContext().getString(R.string.app_name) + MyApplication.getAppContext().getString(R.string.update_title), content = MyApplication.getAppContext().getString(R.string.update_content);

	/**
	 * Multiplies before dividing in int arithmetic, so 1 of 3 gives 33. A total of 0 or less gives
	 * 0.
	 */
	public int getProgress(int cur, int total) {
		int pro = 0;
		if (total > 0) {
			pro = Math.round(cur * 100 / total);
		}
		return pro;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel removes any progress notification and closes the prompt.
		case R.id.update_alert_dialog_btn_cancel: // 取消
			manager.cancel(NF_ID);
			finish();
			break;
		case R.id.update_alert_dialog_btn_ok: // 确定
			// The notification is posted before the service check, so each failure path below
			// cancels it again.
			manager.notify(NF_ID, notification);
			if (serviceBinder == null) {
				Toast.makeText(this, R.string.update_no, Toast.LENGTH_SHORT).show();
				manager.cancel(NF_ID);
				break;
			}
			// A null return from startDownload counts as failure. The jump to the home screen
			// below still happens in that case.
			if (serviceBinder.startDownload(apkUrl, packagename, "dhotel", "", mHandler) == null) {
				Toast.makeText(this, R.string.update_fail, Toast.LENGTH_SHORT).show();
				manager.cancel(NF_ID);
			}
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.update_alert_dialog);
		// Bound through the application context, the same context onDestroy uses to unbind.
		if (serviceBinder == null) {
			Intent in = new Intent(this, MyService.class);
			getApplicationContext().bindService(in, mConnection, Context.BIND_AUTO_CREATE);
		}

		if (getIntent().getStringExtra("apkurl") != null) {
			apkUrl = getIntent().getStringExtra("apkurl");
		}
		if (getIntent().getStringExtra("title") != null) {
			title = getIntent().getStringExtra("title");
		}
		if (getIntent().getStringExtra("content") != null) {
			content = getIntent().getStringExtra("content");
		}
		// Falls back to this app's own package name when the extra is absent.
		packagename = getIntent().getStringExtra("packagename");
		if (packagename == null) {
			packagename = MyApplication.getAppContext().getPackageName();
		}
		findViewById(R.id.update_alert_dialog_btn_ok).setOnClickListener(this);
		findViewById(R.id.update_alert_dialog_btn_cancel).setOnClickListener(this);
		((TextView) findViewById(R.id.update_alert_title)).setText(title);
		((TextView) findViewById(R.id.update_alert_content)).setText(Html.fromHtml(content));
		notification = new Notification(R.drawable.icon, getResources().getString(R.string.update_ing), System.currentTimeMillis());
		notification.icon = R.drawable.icon;
		notification.contentView = new RemoteViews(getPackageName(), R.layout.update_notification);
		notification.contentView.setImageViewResource(R.id.update_notifi_icon, R.drawable.icon);
		notification.contentView.setTextViewText(R.id.update_notifi_title, MyApplication.getAppContext().getString(R.string.app_name) + MyApplication.getAppContext().getString(R.string.update));
		// Shows 0 of 100 until the handler replaces the range with the reported counts.
		notification.contentView.setProgressBar(R.id.progressBar1, 100, 0, false);
		Intent notificationIntent = new Intent(this, RemoteViews.class);
		 notification.contentIntent = PendingIntent.getActivity(this, 0,
		 notificationIntent, 0);
		// The ongoing flag keeps the notification from being swiped away during the download.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

	}


	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder iservice) {
			serviceBinder = ((ServiceBinder) iservice).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBinder = null;
		}

	};

	{
		// Created in an instance initialiser, so it exists before onClick passes it to the
		// service.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:
					Bundle bd = msg.getData();
					if (bd != null) {
						// The long counts are cast to int, so values beyond int range wrap around.
						int total = (int) bd.getLong("total");
						int cur = (int) bd.getLong("current");
						// Equal counts mean the download is done. A total of 0 with current 0 also
						// takes this branch.
						if (total == cur) {
							int id = bd.getInt("id_notif", NF_ID);
							notification.contentView.setTextViewText(R.id.update_notifi_title, MyApplication.getAppContext().getString(R.string.app_name) + MyApplication.getAppContext().getString(R.string.update_ok));
							notification.contentView.setProgressBar(R.id.progressBar1, 1, 1, false);
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setDataAndType(Uri.fromFile(new File(bd.getString("file"))), "application/vnd.android.package-archive");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							PendingIntent contentIntent = PendingIntent.getActivity(UpdateActivity.this, 0, i, 0);
							notification.contentIntent = contentIntent;
							// The finished notification is posted and then cancelled at once under
							// the same id.
							manager.notify(id, notification);
							manager.cancel(id);
							finish();
							startActivity(i);
						} else if (bd != null && total > 0) {
							notification.contentView.setProgressBar(R.id.progressBar1, total, cur, false);
							manager.notify(NF_ID, notification);
						}
					}
					break;
				}
			}
		};
	}

}
