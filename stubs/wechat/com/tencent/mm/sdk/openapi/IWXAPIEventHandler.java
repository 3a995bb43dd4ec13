/*
 * Stand-in for WeChat's SDK (a sign-in and sharing service with its own app, not served by any
 * registry): only the members this app calls. See README.md.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
