/*
 * Stand-in for WeChat's SDK (a sign-in and sharing service with its own app, not served by any
 * registry): only the members this app calls. See README.md.
 */
package com.tencent.mm.sdk.modelmsg;

public final class WXWebpageObject {
	public String webpageUrl;

	/** @return whether the page can be shared: it needs a url */
	public boolean checkArgs() {
		// Unlike the SDK, an overlong url passes here.
		return webpageUrl != null && webpageUrl.length() > 0;
	}
}
