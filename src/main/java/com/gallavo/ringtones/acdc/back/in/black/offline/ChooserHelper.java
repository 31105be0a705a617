/*
 * Offers the system wallpaper picker as a fallback for the "set as" flow, and gates the chooser on
 * API level 9.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * The "set as" chooser and, where no app answers it, the system's own wallpaper picker.
 */
final class ChooserHelper {

	private ChooserHelper() {
	}

	/** Intent.createChooser with ACTION_ATTACH_DATA works from API 9. */
	static boolean canUseChooser() {
		return Build.VERSION.SDK_INT >= 9;
	}

	static boolean hasFallback() {
		// A null resolution means no app handles ACTION_SET_WALLPAPER, and showFallback would then
		// have nothing to start.
		return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
	}

	static void showFallback(Activity activity) {
		// Wrapping the intent in a chooser shows the picker under the app's "set as" title.
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.set_as_chooser_title)));
	}
}
