/*
 * A CallClickCallback whose constructor accepts only a NoticeActivity.
 */
package com.jalromex.web.activity;

final class NoticeClickCallback extends CallClickCallback {

	NoticeClickCallback(final NoticeActivity activity) {
		super(activity);
	}
}
