/*
 * Timer job that sends a "push" request with empty parameters and passes the reply to
 * PushCallback, which also reschedules the job. Before sending, it refreshes the service's
 * requestTime, which this request does not include.
 */
package com.jalromex.web;

import android.content.Context;

import com.jalromex.web.net.ApiClient;
import com.jalromex.web.net.DHotelRequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

final class PushTask extends TimerTask{
	final MyService service;
	
	PushTask( MyService origin ){
		service = origin;
	}
	
	@Override
	public final void run() {
		if( service.preferences==null )
			service.preferences = service.getSharedPreferences("DHotelService", Context.MODE_PRIVATE);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
			String now = sdf.format(new Date());
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Same seconds calculation as AndroidSendInfoTask; after a ParseException the previous
			// value stays.
			service.requestTime = (int) (sdf.parse(now).getTime()/1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		DHotelRequestParams requestParams = new DHotelRequestParams();
		PushCallback uiHandler = new PushCallback(this);
		ApiClient.sendRequest(service, "push", requestParams, uiHandler);
	}
}
