/*
 * A Runnable that requests a new layout of the ActionBarView it was given.
 */
package com.jalromex.web.view;

/**
 * Lays the bar out again.
 */
final class LayoutRefresher implements Runnable {
	final ActionBarView bar;

	LayoutRefresher(final ActionBarView bar) {
		this.bar = bar;
	}

	@Override
	public final void run() {
		this.bar.requestLayout();
	}
}
