/*
 * Background service that drives two timers. sendInfoTimer runs AndroidSendInfoTask at once and
 * then every five minutes, and timer runs PushTask after pushDelay and then every ten minutes;
 * PushCallback replaces timer after each push reply. The "DHotelService" SharedPreferences are
 * shared with those tasks and callbacks, and onCreate loads the server address and notification
 * settings from them. startDownload picks a downloads directory on external storage and runs an
 * HttpDownloadThread into it.
 */
package com.jalromex.web;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jalromex.web.net.ApiClient;
import com.jalromex.web.net.HttpDownloadThread;
import com.jalromex.web.util.Utils;

import java.io.File;
import java.util.Timer;

public class MyService extends Service {
	public static boolean shockEnabled = true;
	public static boolean dineNotifyEnabled = true;
	public static int dineNotifyLimit = 30;
	/**
	 * Milliseconds before the first PushTask run; PushCallback rewrites it from each reply.
	 */
	public static int pushDelay = 60000;
	Timer timer;
	Timer sendInfoTimer;
	SharedPreferences preferences = null;
	/**
	 * Request time in epoch seconds, written by both tasks from their own timer threads.
	 */
	int requestTime;
	int pendingCount = 0;

	private final IBinder binder = new ServiceBinder(this);
	private Handler handler = new ServiceHandler(this);

	public final HttpDownloadThread startDownload(String url, String className, String apkName, String iconName, Handler uiHandler){
		String dirpath = null;
		HttpDownloadThread downloadThread = null;
		// Returns null when external storage is not mounted, or later when building the fallback
		// directory throws.
		if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ){
			Utils.log();
			return downloadThread;
		}

		// Uses the public Downloads folder when it exists; otherwise it creates a Downloads-named
		// folder under the storage root with mkdirs, whose result is not checked.
		if ( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists() ){
			Utils.log();
			dirpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
		}else{
			try {
				dirpath = Environment.getExternalStorageDirectory().getPath();
				String msg = "Environment.getExternalStorageDirectory().getPath() = "+dirpath;
				Utils.log();
				File dirfile = new File(dirpath + "/" + Environment.DIRECTORY_DOWNLOADS + "/");
				dirfile.mkdirs();
				dirpath = dirfile.getPath();
				Utils.log();
			} catch (Exception e) {
				Utils.log();
				return downloadThread;
			}
		}
		
		Utils.log();
		downloadThread = new HttpDownloadThread(this, url, dirpath, className, apkName, iconName, uiHandler);
		downloadThread.enableInstall();
		Utils.updateNetType();
		downloadThread.setNetType(Utils.netType);
		HttpDownloadThread.setAppContext( this );
		downloadThread.start();
		return downloadThread;
	}


	/**
	 * Each call creates a new Timer, so callers cancel the old one first to avoid two push
	 * schedules running. Only the first delay follows pushDelay; after that the period is fixed at
	 * 600000 ms.
	 */
	public final void startTimer() {
		try {
			timer = new Timer();
			timer.schedule(new PushTask(this), pushDelay, 600000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Utils.log();
		
		preferences = getSharedPreferences("DHotelService", Context.MODE_PRIVATE);
		String api_url = preferences.getString("server", "");
		// A missing or empty "server" preference leaves ApiClient's current base URL in place.
		if( api_url!=null && !api_url.equals("") )
			ApiClient.baseUrl = api_url;
		dineNotifyEnabled = preferences.getBoolean("dineNotifyState", Boolean.TRUE);
		shockEnabled = preferences.getBoolean("shockState", Boolean.TRUE);
		dineNotifyLimit = preferences.getInt("dineNotifyLimit", 30);

		try {
			sendInfoTimer = new Timer();
			// A delay of 0 makes the first request run right away on the timer's own thread.
			sendInfoTimer.schedule(new AndroidSendInfoTask(this), 0, 300000);//5*60*1000
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		startTimer();

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.e("DHotelService", "DHotelService::OnDestroy");
		// Both timers are cancelled so that no task keeps polling after the service is gone.
		sendInfoTimer.cancel();
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		Log.e("DHotelService", "DHotelService::OnStart");
		super.onStart(intent, startid);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Utils.log();
		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e("DHotelService", "DHotelService::OnUnBind"+intent.getAction());
		return super.onUnbind(intent);
	}
}
