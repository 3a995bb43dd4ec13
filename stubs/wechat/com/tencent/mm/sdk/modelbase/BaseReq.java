/*
 * Stand-in for WeChat's SDK (a sign-in and sharing service with its own app, not served by any
 * registry): only the members this app calls. See README.md.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public abstract int getType();
}
