/*
 * Runs the launch sequence and the main WebView. Without extras, onCreate queues handler messages
 * and a version check whose reply returns through VersionCallback; with extras it sends message 4
 * at once. close and showNextPage step the ViewFlipper's guide pages on a 3-second timer. Page
 * scripts call share.
 */
package com.jalromex.web.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.jalromex.web.MyApplication;
import com.jalromex.web.net.ApiClient;
import com.jalromex.web.net.DHotelRequestParams;
import com.jalromex.web.view.ActionBarView;
import com.jalromex.web.view.PageControlView;
import com.telrilio.dltgwzx4.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The launcher screen: the logo, the guide pages on the process's first launch, then the tenant's
 * home page in a WebView under the title bar. Started again with an "url" extra (by a notice, a
 * notification or WeChat's reply), it skips the logo and loads that page.
 */
public class MyActivity extends ActFlashPlay {
	/** The WeChat app id. */
	public static final String APP_ID = MyApplication.getAppContext().getString(R.string.wx_app_id);

	boolean showLogo;
	View mainLayout;
	View logoLayout;
	ViewFlipper flipper;
	PageControlView pageControl;
	WebView webView;
	ProgressDialog pDialog;
	IWXAPI api;
	SendMessageToWX.Req req;
	final MyActivityHandler mHandler = new MyActivityHandler(this);

	/**
	 * Posted with a 3-second delay to advance the guide. showNextPage removes it before reposting,
	 * so a tap and the timer leave at most one pending.
	 */
	private final Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			showNextPage();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainLayout = findViewById(R.id.mainLayout);
		logoLayout = findViewById(R.id.logoLayout);
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		pageControl = (PageControlView) findViewById(R.id.pageControl);
		mContentView = mainLayout;
		mFullscreenContainer = (FrameLayout) findViewById(R.id.fullscreen);
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.sharing));
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page scripts as "android". On API 17 and later only
		// @JavascriptInterface methods, here share, can be called.
		webView.addJavascriptInterface(this, "android");
		webView.setWebChromeClient(new FlashChromeClient(this));
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link the page follows opens in SecondActivity rather than in this WebView.
				startActivity(new Intent(MyActivity.this, SecondActivity.class).putExtra("url", url));
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				ActionBarView.showProgress();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ActionBarView.hideProgress();
			}
		});
		final String url = getIntent().getStringExtra("url");
		// A null or empty url extra falls back to the server root.
		webView.loadUrl(url == null || url.length() == 0 ? ApiClient.baseUrl : url);

		((MyApplication) getApplication()).launchCount++;
		// Any extra at all skips the logo, not only url; notifications also add type.
		showLogo = getIntent().getExtras() == null;
		if (showLogo) {
			// Message 0 now and message 2 after 2000 ms, while the version check runs alongside.
			mHandler.sendEmptyMessage(0);
			mHandler.sendEmptyMessageDelayed(2, 2000);
			checkVersion();
		} else {
			mHandler.sendEmptyMessage(4);
		}
	}

	/** Asks the server whether a version newer than this one exists. */
	private void checkVersion() {
		try {
			final DHotelRequestParams params = new DHotelRequestParams();
			// Sends the installed versionCode as a form field. If the lookup fails, the error is
			// printed and no request is sent.
			params.put("versionCode", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
			ApiClient.sendRequest(this, "checkVersion", params, new VersionCallback(this));
		} catch (final NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** Ends the logo: the guide pages on the process's first launch, else the main page. */
	final void close() {
		// onCreate increments launchCount each time, so 1 means this is the first such activity in
		// the process.
		if (((MyApplication) getApplication()).launchCount == 1) {
			logoLayout.setVisibility(View.GONE);
			flipper.setVisibility(View.VISIBLE);
			flipper.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showNextPage();
				}
			});
			// There is one dot per flipper child, so the guide's length follows the layout.
			pageControl.setPageCount(flipper.getChildCount());
			pageControl.setCurrentPage(0);
			mHandler.postDelayed(nextPage, 3000);
		} else {
			mHandler.sendEmptyMessage(4);
		}
	}

	/** The next guide page, or after the last one the main page. */
	final void showNextPage() {
		mHandler.removeCallbacks(nextPage);
		// On the last child, such as index 2 of 3, the guide ends with message 4 instead of
		// wrapping.
		if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
			pageControl.setVisibility(View.GONE);
			mHandler.sendEmptyMessage(4);
		} else {
			flipper.showNext();
			pageControl.setCurrentPage(flipper.getDisplayedChild());
			mHandler.postDelayed(nextPage, 3000);
		}
	}

	/**
	 * An empty nextText leaves only the update button and makes the dialog non-cancelable.
	 * Otherwise nextText labels a dismiss button.
	 */
	final void showWarnDialog(final String updateurl, final String memo, final String nextText) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name) + getString(R.string.update_title))
				.setMessage(Html.fromHtml(memo))
				.setCancelable(nextText.length() > 0)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Intent intent = new Intent(MyActivity.this, UpdateActivity.class);
						intent.putExtra("apkurl", updateurl);
						intent.putExtra("content", memo);
						startActivity(intent);
					}
				});
		if (nextText.length() > 0) {
			builder.setNegativeButton(nextText, null);
		}
		builder.show();
	}

	/** Called by the main page to share through WeChat. */
	@JavascriptInterface
	public void share(final String content, final String imageUrl, final int shareType, final String url, final String title) {
		// JavaScript calls arrive off the UI thread, so the dialog is shown there; the rest is
		// handed to ShareThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pDialog.show();
				new ShareThread(MyActivity.this, content, imageUrl, shareType, url, title).start();
			}
		});
	}

	final String buildTransaction(final String type) {
		// The tag is type plus the millisecond clock. Two calls with the same type in the same
		// millisecond get equal tags.
		return type + System.currentTimeMillis();
	}
}
