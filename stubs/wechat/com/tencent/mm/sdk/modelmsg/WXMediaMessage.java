/*
 * Stand-in for WeChat's SDK (a sign-in and sharing service with its own app, not served by any
 * registry): only the members this app calls. See README.md.
 */
package com.tencent.mm.sdk.modelmsg;

public final class WXMediaMessage {
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
