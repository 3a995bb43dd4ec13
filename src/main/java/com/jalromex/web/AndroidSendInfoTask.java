/*
 * Timer job, which MyService runs every five minutes, that asks the server for pending
 * "getAndroidSendInfo" messages. It sends the request time last stored by AndroidSendInfoCallback,
 * or the current time in seconds when none is stored, and passes the reply to a new callback that
 * holds this task.
 */
package com.jalromex.web;

import android.content.Context;

import com.jalromex.web.net.ApiClient;
import com.jalromex.web.net.DHotelRequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

final class AndroidSendInfoTask extends TimerTask{
	final MyService service;
	
	AndroidSendInfoTask( MyService origin ){
		service = origin;
	}
	
	@Override
	public final void run() {
		if( service.preferences==null )
			service.preferences = service.getSharedPreferences("DHotelService", Context.MODE_PRIVATE);
		try {
			// The clock is formatted and then parsed again as local time, which drops the
			// milliseconds; dividing by 1000 gives whole epoch seconds, cast to int.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
			String now = sdf.format(new Date());
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			service.requestTime = (int) (sdf.parse(now).getTime()/1000);
		} catch (ParseException e) {
			// On a parse failure requestTime keeps its previous value, which is 0 before the first
			// success.
			e.printStackTrace();
		}

		// A stored value always takes priority; the fresh clock value is only used when nothing
		// has been saved yet.
		String requestTime = service.preferences.getString("msgrequesttime", String.valueOf(service.requestTime));

		DHotelRequestParams requestParams = new DHotelRequestParams();
		requestParams.put("requesttime", requestTime);

		AndroidSendInfoCallback uiHandler = new AndroidSendInfoCallback(this);
		ApiClient.sendRequest(service, "getAndroidSendInfo", requestParams, uiHandler);
	}
}
