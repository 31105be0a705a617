/*
 * Starts an activity only after the app-wide interstitial has had its turn: showThen on the shared
 * instance runs the Runnable, which launches the intent from the given activity.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the screen an intent names from the given screen, after the interstitial ad when one is
 * loaded.
 */
final class Navigator {

	private Navigator() {
	}

	static void start(final Activity from, final Intent intent) {
		AndromoApplication.getInstance().interstitial.showThen(from, new Runnable() {
			@Override
			public void run() {
				from.startActivity(intent);
			}
		});
	}
}
