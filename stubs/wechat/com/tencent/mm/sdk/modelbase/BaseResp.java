/*
 * Stand-in for WeChat's SDK (a sign-in and sharing service with its own app, not served by any
 * registry): only the members this app calls. See README.md.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
