package com.jalromex.web.activity;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

/**
 * An activity whose WebView plays video full screen through FlashChromeClient: the video's view
 * goes into mFullscreenContainer while mContentView is hidden.
 */
public class ActFlashPlay extends Activity {
	View mCustomView;
	FrameLayout mFullscreenContainer;
	View mContentView;

	/**
	 * This is the platform's API level, for example 19 on Android 4.4.
	 */
	static int getPhoneAndroidSDK() {
		return Build.VERSION.SDK_INT;
	}
}
