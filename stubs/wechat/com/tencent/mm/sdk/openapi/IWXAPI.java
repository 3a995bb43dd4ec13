/*
 * Stand-in for WeChat's SDK (a sign-in and sharing service with its own app, not served by any
 * registry): only the members this app calls. See README.md.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** Turns WeChat's reply, carried in the intent's extras, into a response for the handler. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	/** Sends a request to WeChat: the stand-in keeps it as WXAPIFactory.Api.lastReq. */
	boolean sendReq(BaseReq req);
}
