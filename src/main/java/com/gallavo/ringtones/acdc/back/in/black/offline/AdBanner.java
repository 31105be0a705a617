/*
 * Keeps one banner helper for the whole app, made on the first load and kept until reset, and asks
 * it to fill a screen's ad container; only a load that succeeds is logged to analytics.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Loads a screen's banner into its ad container through the app's banner helper; ads are off in
 * this build (NullBannerAd), so the container stays empty.
 */
final class AdBanner {

	private static ViewAdHelperBase banner;

	private AdBanner() {
	}

	static void load(Activity activity, LinearLayout container) {
		if (banner == null) {
			banner = new NullBannerAd();
		}
		// A null container, a disabled helper or a load that returns false skips the analytics
		// event.
		if (container != null && banner.isEnabled() && banner.loadAd(activity, container, banner.getAdType())) {
			AnalyticsTracker.logBannerAd();
		}
	}

	/** Drops the banner helper; the next load starts afresh. */
	static void reset() {
		banner = null;
	}
}
