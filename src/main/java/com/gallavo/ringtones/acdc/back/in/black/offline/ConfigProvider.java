/*
 * Reads the list position a screen stored in its shared preferences.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;

/**
 * Screen settings kept in the app's preferences.
 */
final class ConfigProvider {

	private ConfigProvider() {
	}

	/** The position a screen last had selected, -1 when none was kept. */
	static int getSelectedPosition(Context context) {
		// The preferences file is named after the context's class, so each activity class keeps
		// its own position; the default is -1.
		return context.getSharedPreferences(context.getClass().getName(), Context.MODE_PRIVATE).getInt("SelectedPosition", -1);
	}
}
