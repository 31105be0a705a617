/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: its ads come from Google's ad servers,
 * which can't be reached here.
 * No network: a load always succeeds with a placeholder ad, reported on the main thread; a shown
 * ad opens at once and closes itself after five seconds. Each ad shows once.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private static final long SHOWN_MILLIS = 5000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener listener = new AdListener() {
	};
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	/**
	 * The id is stored but never read here, and setting it twice is accepted, unlike the Mobile
	 * Ads SDK, which throws IllegalStateException when the ad unit ID is set more than once.
	 */
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				listener.onAdLoaded();
			}
		});
	}

	public void show() {
		if (loaded) {
			loaded = false;
			listener.onAdOpened();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onAdClosed();
				}
			}, SHOWN_MILLIS);
		}
	}
}
