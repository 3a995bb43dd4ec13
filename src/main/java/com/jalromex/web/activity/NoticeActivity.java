/*
 * Shows a full-screen notice dialog built from intent extras: title, HTML content, an optional
 * logo and one or two buttons. Back is consumed, so the dialog ends only through close or open,
 * the button handlers named in the layout. For type 1, open logs a click with pushType "2" and
 * sends the landing page to the dialer or a viewer. For any other type it starts MyActivity with
 * the landing page as its url.
 */
package com.jalromex.web.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.jalromex.web.net.ApiClient;
import com.jalromex.web.net.DHotelRequestParams;
import com.jalromex.web.view.SmartImageView;
import com.jalromex.web.view.WebImage;
import com.telrilio.dltgwzx4.R;

import java.net.URLEncoder;

public class NoticeActivity extends Activity {
	protected static final String TAG = "AlertActivity";

	private Button close, // 取消按钮
			open;// 确定按钮
	private SmartImageView icon;
	/**
	 * String extras default to empty, so the later startsWith and setText calls never see null.
	 */
	private String packagename = "", title = "", content = "", landPage = "";
	private int type = 0;
	private String id = ""; // 通知ID
	private int user_id;
	/**
	 * When 1, the cancel button is hidden and only the confirm button remains.
	 */
	private int action_type = 0;
	private String adId = "";
	private String materId = "";
	private String weight = "";

	/**
	 * Same click report as in CallActivity but tagged pushType "2". Exceptions are printed and
	 * ignored.
	 */
	private void doStat() {
		try {
			final DHotelRequestParams params = new DHotelRequestParams();
			params.put("adId", adId);
			params.put("pushType", "2");
			params.put("materId", materId);
			params.put("weight", weight);
			ApiClient.sendRequest(this, "clickLog", params, new NoticeClickCallback(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancel button handler. It leaves without logging anything.
	 */
	public void close(View view) // 取消
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.alert_dialog);
		if (getIntent().getStringExtra("title") != null) {
			title = getIntent().getStringExtra("title");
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
		if (getIntent().getStringExtra("landPage") != null) {
			landPage = getIntent().getStringExtra("landPage");
		}
		if (getIntent().getStringExtra("content") != null) {
			content = getIntent().getStringExtra("content");
		}
		if (getIntent().getStringExtra("id") != null) {
			id = getIntent().getStringExtra("id");
		}
		// Missing int extras become 0, which selects the MyActivity path in open and keeps the
		// cancel button visible.
		type = getIntent().getIntExtra("type", 0);
		action_type = getIntent().getIntExtra("action_type", 0);
		close = (Button) findViewById(R.id.alert_dialog_btn_cancel);
		open = (Button) findViewById(R.id.alert_dialog_btn_ok);
		icon = (SmartImageView) findViewById(R.id.icon);
		// A non-empty logo extra is passed with def_icon as the second argument. Otherwise an
		// empty WebImage is passed with the app icon.
		if (getIntent().getStringExtra("logo") != null && getIntent().getStringExtra("logo").length() > 0) {
			icon.a(new WebImage(getIntent().getStringExtra("logo")), R.drawable.def_icon);
		} else {
			icon.a(new WebImage(""), R.drawable.icon);
		}
		if (action_type == 1) {
			close.setVisibility(View.GONE);
		} else {
			close.setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.alert_title)).setText(title);
		((TextView) findViewById(R.id.alert_content)).setText(Html.fromHtml(content));
		URLEncoder.encode(getResources().getString(R.string.statistical_msg));
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the dialog stays up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {// 按下的如果是BACK
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



	public void open(View view) // 确定
	{
		finish();
		// finish only schedules the close; the startActivity calls below still run from this
		// activity.
		if (type == 1) {
			doStat();

			// Any landPage not starting with tel:, an empty one included, is handed to
			// ACTION_VIEW.
			if (landPage.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(landPage));
				startActivity(intent);
			} else {
				Intent it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(landPage);
				it.setData(content_url);
				startActivity(it);
			}
		} else {
			// The landing page travels as the url extra, and type 1 here is an extra for
			// MyActivity to read.
			Intent intent = new Intent(this, MyActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("url", landPage);
			startActivity(intent);
		}
	}
}
