/*
 * Builds a WeChat webpage share on a background thread. It loads a thumbnail, fills in the title,
 * description and link, and stores the request on MyActivity. It then posts 23 on success or 22 on
 * any exception to the activity's handler, which sends the request or reports failure on the UI
 * thread. shareType values 1 to 4 choose the link and whether the share goes to a chat or the
 * timeline.
 */
package com.jalromex.web.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.Html;

import com.jalromex.web.net.ApiClient;
import com.jalromex.web.util.Utils;
import com.telrilio.dltgwzx4.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

final class ShareThread extends Thread {

	final MyActivity activity;

	private final String content;
	private final String imageUrl;
	private final int shareType;
	private final String url;
	private final String title;

	ShareThread(final MyActivity activity, final String content, final String imageUrl, final int shareType, final String url, final String title) {
		this.activity = activity;
		this.content = content;
		this.imageUrl = imageUrl;
		this.shareType = shareType;
		this.url = url;
		this.title = title;
	}

	@Override
	public final void run() {
		// Obtained before the try block, so the finally block can always post it.
		final Message message = this.activity.mHandler.obtainMessage();
		this.activity.getApplication();
		try {
			Bitmap bmp = null;
			// A null or empty imageUrl, or a failed load, falls back to the app icon.
			if (this.imageUrl != null && !this.imageUrl.equals("")) {
				bmp = Utils.loadBitmap(this.imageUrl);
			}
			if (null == bmp) {
				bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.icon);
			}
			// The thumbnail is always 150x150. The source is recycled unless createScaledBitmap
			// returned that same bitmap.
			Bitmap thumb = Bitmap.createScaledBitmap(bmp, 150, 150, false);
			if (bmp != null && bmp != thumb) {
				bmp.recycle();
			}

			final WXWebpageObject webpage = new WXWebpageObject();
			// Types 1 and 2 share the tenant's detail page; other types share the given url.
			if (this.shareType == 1 || this.shareType == 2) {
				final String share_url = ApiClient.baseUrl + "web/info_shareDetail.do?";
				webpage.webpageUrl = share_url + "tenantid=" + Utils.tenantId;
			} else {
				webpage.webpageUrl = this.url;
			}
			final WXMediaMessage msg = new WXMediaMessage(webpage);

			if (this.title.length() > 0) {
				msg.title = this.title;
			} else {
				msg.title = this.activity.getResources().getString(R.string.app_name);
			}

			String result = this.content;
			// Content is cut to its first 500 characters before HTML is rendered to plain text for
			// the description.
			if (result.length() > 500) {
				result = result.substring(0, 500);
			}
			msg.description = "" + Html.fromHtml(result);

			byte[] bys = Utils.bitmapToBytes(thumb, false);
			if (bys != null && bys.length > 0) {
				// Integer kilobytes, so any encoding under 30720 bytes is used as is.
				final int kilobytes = bys.length / 1024;
				if (kilobytes < 30.0) {
					msg.thumbData = bys;
					thumb.recycle();
				} else {
					// Larger thumbnails shrink each side by the square root of size over 30 KB,
					// with a floor of 2. For example, 90 KB gives per 3, so each side is divided
					// by about 1.73.
					double per = kilobytes / 30.0;
					if (per < 2.0) {
						per = 2.0;
					}
					final Bitmap thumb1 = Utils.scaleBitmap(thumb, thumb.getWidth() / Math.sqrt(per), thumb.getHeight() / Math.sqrt(per));
					bys = Utils.bitmapToBytes(thumb1, true);
					msg.thumbData = bys;
				}
				final String lengthLog = "bys.length = " + bys.length / 1024;
				Utils.log();
			} else {
				// If the thumbnail encodes to nothing, def_icon is scaled and encoded instead.
				bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.def_icon);
				thumb = Bitmap.createScaledBitmap(bmp, 150, 150, false);
				bmp.recycle();
				if (thumb != null) {
					bys = Utils.bitmapToBytes(thumb, true);
					msg.thumbData = bys;
				}
			}

			final String checkLog = "webpage.checkArgs() = " + webpage.checkArgs();
			Utils.log();

			this.activity.req = new SendMessageToWX.Req();
			this.activity.req.transaction = this.activity.buildTransaction("webpage");
			this.activity.req.message = msg;
			// Types 1 and 3 target a chat and types 2 and 4 the timeline. Other values leave scene
			// unset.
			if (this.shareType == 1 || this.shareType == 3) {
				this.activity.req.scene = SendMessageToWX.Req.WXSceneSession;
			} else if (this.shareType == 2 || this.shareType == 4) {
				this.activity.req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}

			message.what = 23;
		} catch (final Exception e) {
			e.printStackTrace();
			message.what = 22;
		} finally {
			this.activity.mHandler.sendMessage(message);
		}
	}
}
