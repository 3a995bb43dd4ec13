/*
 * Moves an HTML5 video's full-screen view into the owning ActFlashPlay's full-screen container,
 * and later moves it back. The normal content is hidden while the video is full screen. State is
 * shared with the activity through its mCustomView, mFullscreenContainer and mContentView fields.
 * A non-null mCustomView marks full-screen mode, and onHideCustomView undoes the steps that
 * onShowCustomView took.
 */
package com.jalromex.web.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;

final class FlashChromeClient extends WebChromeClient {

	final ActFlashPlay activity;

	FlashChromeClient(final ActFlashPlay activity) {
		this.activity = activity;
	}

	/**
	 * Orientation captured on entering full screen and restored on leaving it. It starts as
	 * portrait.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/**
	 * Kept so onHideCustomView can tell the WebView that the custom view is gone.
	 */
	private CustomViewCallback callback;

	/**
	 * 视频播放全屏
	 */
	@Override
	@SuppressLint("NewApi")
	public void onShowCustomView(final View view, final CustomViewCallback callback) {
		// Runs the three-argument overload with the saved orientation first, then the default
		// handling.
		onShowCustomView(view, this.orientation, callback);
		super.onShowCustomView(view, callback);
	}

	/**
	 * 视频播放全屏
	 */
	@Override
	public void onShowCustomView(final View view, final int requestedOrientation, final CustomViewCallback callback) {
		// A second request while already full screen is refused at once through its own callback.
		if (this.activity.mCustomView != null) { // 已是全屏播放状态
			callback.onCustomViewHidden();
			return;
		}
		if (ActFlashPlay.getPhoneAndroidSDK() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}
		this.activity.mFullscreenContainer.addView(view);
		this.activity.mCustomView = view;
		this.callback = callback;

		// The saved value is the current orientation, so setting it again below leaves the
		// orientation unchanged on entry.
		this.orientation = this.activity.getRequestedOrientation();
		this.activity.mContentView.setVisibility(View.INVISIBLE);
		this.activity.mFullscreenContainer.setVisibility(View.VISIBLE);
		this.activity.mFullscreenContainer.bringToFront();
		this.activity.setRequestedOrientation(this.orientation);
	}

	@Override
	public void onHideCustomView() {
		// Content is made visible even when no custom view was active.
		this.activity.mContentView.setVisibility(View.VISIBLE);
		if (this.activity.mCustomView == null) { // 不是全屏播放状态
			return;
		}
		this.activity.mCustomView.setVisibility(View.GONE);
		this.activity.mFullscreenContainer.removeView(this.activity.mCustomView);
		this.activity.mCustomView = null;
		this.activity.mFullscreenContainer.setVisibility(View.GONE);
		// Exceptions from the callback are ignored, so the orientation is still restored
		// afterwards.
		try {
			this.callback.onCustomViewHidden();
		} catch (final Exception e) {
		}
		this.activity.setRequestedOrientation(this.orientation);
	}
}
