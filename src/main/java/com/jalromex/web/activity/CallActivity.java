/*
 * Reads the landing page and ad identifiers from the launching intent, reports a click with
 * pushType "1", then sends the landing page to the dialer or a viewer. It closes itself within
 * onCreate. doStat only builds and sends the log request.
 */
package com.jalromex.web.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalromex.web.net.ApiClient;
import com.jalromex.web.net.DHotelRequestParams;
import com.telrilio.dltgwzx4.R;

public class CallActivity extends Activity {

	/**
	 * Each extra defaults to an empty string, so the startsWith checks below never receive null
	 * when the intent omits a value.
	 */
	private String landPage = "";
	private String adId = "";
	private String materId = "";
	private String weight = "";

	/**
	 * Any exception while building or sending the click log is printed and dropped, so navigation
	 * still happens.
	 */
	private void doStat() {
		try {
			final DHotelRequestParams params = new DHotelRequestParams();
			params.put("adId", adId);
			params.put("pushType", "1");
			params.put("materId", materId);
			params.put("weight", weight);
			ApiClient.sendRequest(this, "clickLog", params, new CallClickCallback(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (getIntent().getStringExtra("landPage") != null) {
			landPage = getIntent().getStringExtra("landPage");
		}
		if (getIntent().getStringExtra("adId") != null) {
			adId = getIntent().getStringExtra("adId");
		}
		if (getIntent().getStringExtra("materId") != null) {
			materId = getIntent().getStringExtra("materId");
		}
		if (getIntent().getStringExtra("weight") != null) {
			weight = getIntent().getStringExtra("weight");
		}
		doStat();

		// A tel: page opens the dialer with the number filled in and an http: page opens
		// ACTION_VIEW. Any other value starts nothing.
		if (landPage.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(landPage));
			startActivity(intent);
		} else if (landPage.startsWith("http:")) {

			Uri uri = Uri.parse(landPage);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.setData(uri);
			startActivity(it);

		}

		// Runs after whichever branch was taken, so this activity never stays on screen.
		finish();
	}

}
