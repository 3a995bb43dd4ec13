/*
 * Application subclass that keeps a static reference to itself for getAppContext and starts
 * MyService when the application is created.
 */
package com.jalromex.web;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.jalromex.web.util.Utils;

public class MyApplication extends Application {
	private static MyApplication instance;
	private static Vibrator vibrator;
	public static Boolean enabled = false;
	private boolean serviceStarted = false;
	public int launchCount = 0;
	
	public MyApplication(){
		// Set in the constructor, so getAppContext returns this instance even before onCreate
		// runs.
		instance = this;
	}
	
	public static Context getAppContext(){
		return instance;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The flag only guards this instance; a new process creates a new instance and starts the
		// service again.
		if( !serviceStarted ){
			Utils.log();
			Intent service = new Intent(this, MyService.class);
			startService(service);
			serviceStarted = true;
		}
	}
}
