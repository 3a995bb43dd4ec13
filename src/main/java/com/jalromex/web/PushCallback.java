/*
 * Handles replies to the "push" request. A JSON object reply sets the next push delay and shows
 * one message: type 2 opens NoticeActivity, and type 1 posts a notification, with an image when
 * imgUrl is present. Whatever the outcome, the push timer in MyService is cancelled and started
 * again so the new pushDelay takes effect. A failed request restarts it with a 14400000 ms delay.
 */
package com.jalromex.web;

import android.content.Intent;
import android.util.Log;

import com.jalromex.web.activity.NoticeActivity;
import com.jalromex.web.net.ApiResponseHandler;
import com.jalromex.web.util.ImageNotification;
import com.jalromex.web.util.NotificationBuilder;
import com.jalromex.web.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushCallback extends ApiResponseHandler {
	final PushTask task;
	
	PushCallback( PushTask origin ){
		task = origin;
	}
	
	@Override
	public final void onSuccess(JSONArray data) {
		String msg = data.toString();
		Utils.log();
	}

	@Override
	public final void onSuccess(JSONObject data) {
		String msg = data.toString();
		Utils.log();

		Log.i("DHotelService", data.toString());
		try {
			// Type defaults to 1; other values show nothing, but the finally block still
			// reschedules the timer.
			int type = Integer.valueOf( data.optString("type", "1") );
			MyService.pushDelay = data.optInt("delay", 60000);
			// A zero, negative or above-604800000 delay is replaced by 14400000 ms, so the timer
			// never starts at once and never waits longer than that bound.
			if( MyService.pushDelay<=0 || MyService.pushDelay>604800000 )
				MyService.pushDelay = 14400000;
			
			if( type==2 ){
				Intent intent = new Intent(task.service, NoticeActivity.class);
				intent.putExtra("title", data.optString("title", ""));
				intent.putExtra("content", data.optString("content", ""));
				intent.putExtra("logo", data.optString("logo", ""));
				String landPage = data.optString("landPage", "");
				String landPageType = data.optString("landPageType", "1");
				if("2".equals(landPageType))
				{
					// For landing page type "2", the text after the last "&url=" becomes a tel:
					// URI with its final character dropped; for example "x&url=12345/" gives
					// "tel:12345".
					int start = landPage.lastIndexOf("&url=") + 5;
					int end = landPage.length() -1;
					String num = landPage.substring(start, end);
					landPage = "tel:" + num;
				}
				intent.putExtra("landPage", landPage);
				intent.putExtra("type", 1);
				intent.putExtra("adId",String.valueOf(data.optInt("adId", 0)));
				intent.putExtra("materId",String.valueOf(data.optInt("materId", 0)));
				intent.putExtra("weight",String.valueOf(data.optInt("weight", 0)));
				// A non-numeric "forceClick" throws NumberFormatException here, which the catch
				// block logs, and the timer is still reset.
				intent.putExtra("action_type",Integer.valueOf(data.optString("forceClick", "0")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                task.service.startActivity(intent);
			}
			else if( type==1 ){
				String imgUrl = data.optString("imgUrl", "");
				if (imgUrl.length() > 0){
                    ImageNotification imgNotification = new ImageNotification(task.service);
                    imgNotification.show(imgUrl, data, new PushImageListener(this));
                }
				else
				{
					String landPage = data.optString("landPage", "");
					String landPageType = data.optString("landPageType", "1");
					if("2".equals(landPageType))
					{
						int start = landPage.lastIndexOf("&url=") + 5;
						int end = landPage.length() -1;
						String num = landPage.substring(start, end);
						landPage = "tel:" + num;
					}
					// Unlike the send-info path, the type passed is always 1; the id is the clock
					// modulo Integer.MAX_VALUE, so it fits in an int.
					new NotificationBuilder(
						task.service,
						data.optString("title", ""),
						data.optString("content", ""),
						1,
						Integer.valueOf(data.optString("forceClick", "0")),
						"0",
						(int) (System.currentTimeMillis() % Integer.MAX_VALUE),
						landPage,
						String.valueOf(data.optInt("adId", 0)),
						String.valueOf(data.optInt("materId", 0)),
						String.valueOf(data.optInt("weight", 0))
					);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			// reschedule the push timer with the delay from the response
			task.service.timer.cancel();
			task.service.timer = null;
			// The new Timer waits the pushDelay set above and then repeats every 600000 ms until
			// the next reply replaces it.
			task.service.startTimer();
		}
	}

	@Override
	public final void onFailure(Throwable error) {
		String msg = error.toString();
		Utils.log();
		task.service.timer.cancel();
		task.service.timer = null;
		// Failure ignores any previous delay and always uses the fallback.
		MyService.pushDelay = 14400000;
		task.service.startTimer();
	}

}
