package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the screen an intent names from the given screen.
 */
final class Navigator {

	private Navigator() {
	}

	static void start(Activity from, Intent intent) {
		from.startActivity(intent);
	}
}
