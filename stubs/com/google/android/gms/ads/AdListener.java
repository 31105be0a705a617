/*
 * Stand-in for the Google Mobile Ads SDK's AdListener (play-services-ads is not served here).
 * Only the callbacks the app overrides; they do nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
