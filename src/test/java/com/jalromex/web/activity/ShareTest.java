/*
 * Exercises sharing from MyActivity's JavaScript interface through the WeChat SDK, and
 * WXEntryActivity's handling of WeChat replies. share calls the interface, waits for the progress
 * dialog to close and returns the request recorded on the api object, which is null when none was
 * sent. thumb decodes the request's thumbnail and samples its centre, and reply builds
 * WXEntryActivity and returns the intent it starts back into MyActivity.
 */
package com.jalromex.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.jalromex.web.Host;
import com.jalromex.web.net.ApiClient;
import com.telrilio.dltgwzx4.R;
import com.telrilio.web.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sharing the home page through WeChat, and WeChat's reply. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String url;
	private MyActivity activity;

	@Before
	public void open() throws Exception {
		url = Host.serve(folder.getRoot());
		// The activity opens with the served root as its url, so the image urls in the tests point
		// at files in the temporary folder.
		activity = Robolectric.buildActivity(MyActivity.class, new Intent().putExtra("url", url)).setup().get();
	}

	/** The main page's share button, through the WebView's JavaScript interface. */
	private SendMessageToWX.Req share(String content, String imageUrl, int type, String pageUrl, String title) throws Exception {
		// The api is cast to WXAPIFactory.Api, whose lastReq field records the last request.
		// Clearing it first lets a share that sends nothing read back as null.
		final WXAPIFactory.Api api = (WXAPIFactory.Api) activity.api;
		api.lastReq = null;
		// The object registered under "android" in the WebView is MyActivity itself, so share is
		// called as the page would call it.
		final MyActivity page = (MyActivity) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("android");
		page.share(content, imageUrl, type, pageUrl, title);
		// The dialog is already showing when share returns and closes once the request has been
		// made, which is why waiting for it is enough.
		assertTrue(activity.pDialog.isShowing());
		Host.waitFor(() -> !activity.pDialog.isShowing());
		return (SendMessageToWX.Req) api.lastReq;
	}

	/**
	 * The thumbnail must be 150 pixels wide, and its centre pixel tells which image was used.
	 */
	private static int thumb(SendMessageToWX.Req req) {
		final Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(150, thumb.getWidth());
		return thumb.getPixel(75, 75);
	}

	private static Intent reply(Intent extras) {
		final Activity entry = Robolectric.buildActivity(WXEntryActivity.class, extras).setup().get();
		assertTrue(entry.isFinishing());
		final Intent back = shadowOf(entry).getNextStartedActivity();
		assertEquals(MyActivity.class.getName(), back.getComponent().getClassName());
		return back;
	}

	@Test
	public void theHomePageSharesThroughWeChatAndTheReplyComesBack() throws Exception {
		// Type 1 with no page url shares the server's share-detail page, with tenantid=1, to a
		// chat session. HTML is stripped from the description, and with no image the thumbnail is
		// Host.ICON.
		final SendMessageToWX.Req req = share("Our <b>rooms</b>", "", 1, "", "Deals");
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals(ApiClient.baseUrl + "web/info_shareDetail.do?tenantid=1", req.message.mediaObject.webpageUrl);
		assertEquals("Deals", req.message.title);
		assertEquals("Our rooms", req.message.description);
		assertEquals(Host.ICON, thumb(req));
		assertTrue(req.transaction.startsWith("webpage"));

		// A reply without a code returns an empty code string together with the error code.
		final Intent back = reply(new Intent().putExtra("errCode", BaseResp.ErrCode.ERR_OK));
		assertEquals("", back.getStringExtra("code"));
		assertEquals(BaseResp.ErrCode.ERR_OK, back.getIntExtra("resp.errCode", 1));
	}

	@Test
	public void eachShareTypeGoesToItsPlaceWithItsPageTitleAndThumbnail() throws Exception {
		Host.picture(folder.getRoot(), "p.png");
		final SendMessageToWX.Req timeline = share("x", "", 2, "http://h/page", "t");
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
		assertEquals(ApiClient.baseUrl + "web/info_shareDetail.do?tenantid=1", timeline.message.mediaObject.webpageUrl);

		// The 600 'a' characters are cut to 500 for the description, and the empty title falls
		// back to app_name. Type 3 keeps the given page url.
		final SendMessageToWX.Req chat = share(new String(new char[600]).replace('\0', 'a'), url + "p.png", 3, "http://h/page", "");
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals("http://h/page", chat.message.mediaObject.webpageUrl);
		assertEquals(activity.getString(R.string.app_name), chat.message.title);
		assertEquals(500, chat.message.description.length());
		assertEquals(Host.LOGO, thumb(chat));

		// Type 4 goes to the timeline with the page url. The missing none.png falls back to the
		// icon thumbnail.
		final SendMessageToWX.Req page = share("x", url + "none.png", 4, "http://h/page", "t");
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, page.scene);
		assertEquals("http://h/page", page.message.mediaObject.webpageUrl);
		assertEquals(Host.ICON, thumb(page));

		// Null content sends nothing and shows the share_fail toast instead.
		assertNull(share(null, "", 1, "", "t"));
		assertEquals(activity.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatsRepliesReturnToTheMainScreenWithTheirCode() {
		final Intent signedIn = reply(new Intent().putExtra("errCode", BaseResp.ErrCode.ERR_OK).putExtra("code", "c0de"));
		assertEquals("c0de", signedIn.getStringExtra("code"));
		// In each pair the first code is sent and the second is expected back. The unlisted code
		// -5 comes back as -2, and the code extra is always cleared.
		for (int[] errCode : new int[][] { { BaseResp.ErrCode.ERR_USER_CANCEL, -2 }, { BaseResp.ErrCode.ERR_AUTH_DENIED, -4 }, { -5, -2 } }) {
			final Intent back = reply(new Intent().putExtra("errCode", errCode[0]).putExtra("code", "c0de"));
			assertEquals("", back.getStringExtra("code"));
			assertEquals(errCode[1], back.getIntExtra("resp.errCode", 1));
		}
	}
}
