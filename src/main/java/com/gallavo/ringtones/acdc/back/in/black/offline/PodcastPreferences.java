/*
 * Reads the player type stored under the PlayerType key in the default preferences.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio settings kept in the app's default preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		// An absent value means STREAM; a stored name that is not a PlayerType makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PlayerType", PlayerType.STREAM.name()));
	}
}
