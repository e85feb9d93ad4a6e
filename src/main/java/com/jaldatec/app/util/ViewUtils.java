/*
 * Guards views against repeated taps; the re-enable goes through the view's own message queue, so
 * it runs on the UI thread.
 */
package com.jaldatec.app.util;

import android.view.View;

public class ViewUtils {

	private static final long CLICK_DELAY = 1000L;

	/**
	 * Disables the view and enables it again after a second, so a quick second tap does nothing.
	 */
	public static void preventMultipleClicks(final View view) {
		view.setEnabled(false);
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setEnabled(true);
			}
		}, CLICK_DELAY);
	}
}
