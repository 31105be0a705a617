package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Application;

/**
 * The app's Application; getInstance() gives static helpers a context. It starts the analytics
 * session, whose start logs the app launch.
 */
public class AndromoApplication extends Application {

	private static AndromoApplication instance;

	/** The interstitial ad shown between screens. */
	final InterstitialHelperBase interstitial = new AdMobInterstitial("${andromo.ads.interstitial.andromo.admob.pool.id}");

	public static AndromoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		com.flurry.android.a.a(this, new AppLaunchCallback());
	}
}
