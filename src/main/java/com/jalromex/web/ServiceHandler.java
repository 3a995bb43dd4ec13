/*
 * Handler bound to MyService that reacts only to message code 100. For that code it reads the
 * service's pendingCount and, when the count is nonzero, looks up the application's resources; any
 * other code is ignored.
 */
package com.jalromex.web;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler {
	final MyService service;
	
	ServiceHandler( MyService origin ){
		service = origin;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		int msgID = msg.what;
		switch( msgID ){
		case 100:
			int pendingCount = service.pendingCount;
			if( pendingCount!=0 ){
				Context context = service.getApplicationContext();
				Resources res = context.getResources();
			}
			break;
		}
	}

}
