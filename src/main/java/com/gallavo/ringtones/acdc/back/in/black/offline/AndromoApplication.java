/*
 * Stores the single Application object in a static field when the process starts, then builds the
 * analytics agent with a launch listener. getInstance() returns null until onCreate has run.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Application;

import com.flurry.android.FlurryAgent;

/**
 * The app's Application; getInstance() gives static helpers a context. It starts the analytics
 * session, whose start logs the app launch.
 */
public class AndromoApplication extends Application {

	private static AndromoApplication instance;

	/** The analytics API key, filled in when the app is built for release. */
	private static final String FLURRY_API_KEY = "${andromo.analytics.flurry.api.key}";

	/** The interstitial ad shown between screens. */
	final InterstitialHelperBase interstitial = new AdMobInterstitial("${andromo.ads.interstitial.andromo.admob.pool.id}");

	public static AndromoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the analytics build, so code run from here on can already use
		// getInstance().
		instance = this;
		new FlurryAgent.Builder().withListener(new AppLaunchCallback()).build(this, FLURRY_API_KEY);
	}
}
