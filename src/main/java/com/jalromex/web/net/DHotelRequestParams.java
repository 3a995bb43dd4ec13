/*
 * Collects URL-encoded key=value pairs joined by '&', in insertion order, as the body ApiClient
 * posts. A repeated key is appended again.
 */
package com.jalromex.web.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A request's form fields.
 */
public final class DHotelRequestParams {
	private final StringBuilder form = new StringBuilder();

	public final void put(final String key, final String value) {
		try {
			// The '&' goes only between pairs: put("a","1") then put("b","x y") gives a=1&b=x+y.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the fields, form-encoded */
	@Override
	public final String toString() {
		return form.toString();
	}
}
