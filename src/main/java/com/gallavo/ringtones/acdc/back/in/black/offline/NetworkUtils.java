/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, using the
 * application instance's ConnectivityManager so callers need no Context.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network.
 */
final class NetworkUtils {

	private NetworkUtils() {
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network, as does no active network, so both
		// checks then return false.
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
