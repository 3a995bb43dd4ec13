package com.jalromex.web.view;

import android.view.View;

/**
 * Shows the bar's progress while tasks are pending and hides it when none are.
 */
final class ProgressRefresher implements Runnable {
	final ActionBarView bar;

	ProgressRefresher(final ActionBarView bar) {
		this.bar = bar;
	}

	@Override
	public final void run() {
		// Any pending count above 0 shows the bar. 0 or less hides it.
		this.bar.progressBar.setVisibility(ActionBarView.pendingCount > 0 ? View.VISIBLE : View.GONE);
	}
}
