/*
 * Gives the app's display name for shared texts, preferring the label's string resource and
 * otherwise loading the label through the package manager.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;

/**
 * The app's name, for the texts a screen shares.
 */
final class AppInfo {

	private AppInfo() {
	}

	/** The string resource of the app's label, 0 when the label is no resource. */
	static int getSourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int sourceId) {
		// A sourceId of 0 falls back to the label the package manager loads.
		return sourceId != 0 ? context.getString(sourceId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
