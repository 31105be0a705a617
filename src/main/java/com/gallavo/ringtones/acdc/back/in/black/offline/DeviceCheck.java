/*
 * Tells whether the current user's restrictions forbid changing the wallpaper.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * What this device refuses.
 */
final class DeviceCheck {

	private DeviceCheck() {
	}

	/** True when the user's policy forbids setting the wallpaper. */
	static boolean isWallpaperRestricted() {
		// Below API 24 no restriction is ever reported.
		if (Build.VERSION.SDK_INT < 24) {
			return false;
		}
		UserManager users = (UserManager) AndromoApplication.getInstance().getSystemService(Context.USER_SERVICE);
		// A missing UserManager also counts as unrestricted.
		return users != null && users.getUserRestrictions().getBoolean(UserManager.DISALLOW_SET_WALLPAPER);
	}
}
