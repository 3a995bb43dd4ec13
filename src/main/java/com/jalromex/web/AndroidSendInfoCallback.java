/*
 * Handles the server reply to the periodic "getAndroidSendInfo" request. A JSON object reply first
 * stores its "requesttime" in the service's shared preferences, and AndroidSendInfoTask reads that
 * value back as the cursor for its next request. Each entry of "androidSendInfo" then becomes a
 * status-bar notification (showlocation 1, with an image when imgUrl is set) or a NoticeActivity
 * screen (showlocation 2). Array replies and failures are only logged.
 */
package com.jalromex.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalromex.web.activity.NoticeActivity;
import com.jalromex.web.net.ApiResponseHandler;
import com.jalromex.web.util.ImageNotification;
import com.jalromex.web.util.NotificationBuilder;
import com.jalromex.web.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidSendInfoCallback extends ApiResponseHandler {
	final AndroidSendInfoTask task;
	
	AndroidSendInfoCallback( AndroidSendInfoTask origin ){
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
			String requesttime = data.optString("requesttime", "");
			// Only a non-empty time overwrites the stored cursor, so a reply without one keeps the
			// previous value.
			if( requesttime!=null && !requesttime.equals("") ){
				SharedPreferences.Editor edit = task.service.preferences.edit();
				edit.putString("msgrequesttime", requesttime);
				// commit() writes synchronously on the calling thread, so the cursor is saved
				// before any entry is shown.
				edit.commit();
			}
			
			if (data.has("androidSendInfo") ){
				
				JSONArray array = data.getJSONArray("androidSendInfo");
				for (int i = 0; i < array.length(); i++) {
					
					final JSONObject info = array.optJSONObject(i);
					// Entries that are not JSON objects are skipped, and the loop goes on to the
					// next one.
					if (info == null)
						continue;
					
					// Defaults to 1 when absent; any value other than 1 or 2 matches neither
					// branch and shows nothing.
					int showLocation = info.optInt("showlocation", 1); //1: 通知栏；2: 客户端消息
					int type = info.optInt("msgtype", 0);
					
					if (showLocation ==1 )
					{
						String imgUrl = info.optString("imgUrl", "");
						if (imgUrl.length() > 0){
							ImageNotification imgNotification = new ImageNotification(task.service);
							imgNotification.show(imgUrl, info, new SendInfoImageListener(this));
						}
						else{
							// The notification id is the clock modulo Integer.MAX_VALUE, so it
							// always fits in an int.
							new NotificationBuilder (
								task.service,
								info.optString("title", ""),
								info.optString("content", ""),
								type,
								Integer.valueOf(info.optString("forceClick", "0")),
								"0",
								(int) (System.currentTimeMillis() % Integer.MAX_VALUE),
								info.optString("landPage", ""),
								"0","","" );
						}
					}
					else{
						if (showLocation ==2 )
	                	{
	                		Intent intent = new Intent(task.service, NoticeActivity.class);
							intent.putExtra("title",info.optString("title", ""));
							intent.putExtra("content",info.optString("content", ""));
							intent.putExtra("logo","");
							intent.putExtra("landPage", info.optString("landPage", ""));
							intent.putExtra("type", type);
							intent.putExtra("action_type",Integer.valueOf(info.optString("forceClick", "0")));
			                // NEW_TASK is needed because the activity is started from a Service
			                // context rather than from an Activity.
			                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                task.service.startActivity(intent);
	                	}
					}
				}
			}	
		} catch (Exception e){
			// Any exception, for example a non-numeric "forceClick", stops processing of the
			// remaining entries; the requesttime has already been committed by then.
			e.printStackTrace();
		}
	}

	@Override
	public final void onFailure(Throwable error) {
		String msg = error.toString();
		Utils.log();
	}

}
