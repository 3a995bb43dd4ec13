package com.jalromex.web;

import android.os.Binder;

/**
 * MyService's binder: hands back the running service.
 */
public final class ServiceBinder extends Binder {
	final MyService service;

	ServiceBinder( MyService origin ){
		service = origin;
	}

	/**
	 * Callers bound to MyService reach the running instance through this.
	 */
	public final MyService getService() {
		return service;
	}
}
