/*
 * Hosts one WebView that loads the url extra and keeps all link navigation inside itself. A
 * progress dialog shows from each page start until that page finishes. Page file inputs go through
 * a system chooser: the WebChromeClient stores the page's callback in mUploadMessage.
 * onActivityResult then delivers the picked Uri or null and clears the callback.
 */
package com.jalromex.web.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telrilio.dltgwzx4.R;

public class SecondActivity extends Activity {
	WebView webView;
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_second);
		webView = (WebView) findViewById(R.id.webView);
		// A missing url extra yields null here, and that null is passed to loadUrl.
		if (getIntent() != null) {
			String url = getIntent().getStringExtra("url");
			// Loading begins before the settings below are applied.
			webView.loadUrl(url);
		}
		dialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
		dialog.setMessage("loading.....");
		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginState(PluginState.ON);
		webSettings.setJavaScriptEnabled(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowFileAccess(false);
		// Replaced by UTF-8 on the next line, so UTF-8 is the encoding in effect.
		webSettings.setDefaultTextEncodingName("GBK");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setSoundEffectsEnabled(true);// 出现触控音效
		webView.requestFocusFromTouch();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Loading the url here and returning true keeps every link inside this WebView
				// instead of opening a browser.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				dialog.show();
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			// Hidden file chooser callbacks, called by the WebView without @Override
			public void openFileChooser(ValueCallback uploadMsg) {

				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				SecondActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

			}

			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				// The two-argument variant accepts any file type, while the other two accept only
				// images.
				i.setType("*/*");
				SecondActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);

			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				SecondActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
			// A cancelled pick or missing result intent delivers null, letting the page's input
			// finish. Clearing the field stops a later result from reusing the callback.
			mUploadMessage.onReceiveValue(intent == null || resultCode != RESULT_OK ? null : intent.getData());
			mUploadMessage = null;
		}
	}

	private ValueCallback mUploadMessage;
	/**
	 * Request code that ties chooser results back to mUploadMessage.
	 */
	private final static int FILECHOOSER_RESULTCODE = 22;

}
