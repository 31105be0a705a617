/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: its ads come from Google's ad servers,
 * which can't be reached here.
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
