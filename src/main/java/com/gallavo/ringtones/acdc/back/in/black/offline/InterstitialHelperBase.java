/*
 * Base for ad-network helpers that show full-screen ads between screens. showThen either shows a
 * loaded ad and keeps the follow-up until notifyAdClosed, or runs the follow-up at once and loads
 * an ad for next time. Around a show, prepareForShow registers a receiver for AudioService's
 * STATE_CHANGED broadcasts to record which track was paused, and cleanUpAfterShow unregisters it.
 * The abstract methods are the network-specific load, show and teardown steps.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * An ad network's helper for full-screen ads shown between screens. While an ad shows, the
 * track AudioService plays is paused (the helper keeps which one) and it is resumed on close.
 */
public abstract class InterstitialHelperBase {

	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";

	/** The screen the ad shows over, while it shows. */
	Context adContext;
	/**
	 * Set and read by subclasses; nothing here uses it.
	 */
	boolean audioServiceExists;
	/** The track paused for the ad, to resume when it closes. */
	AudioItem pausedAudioItem;
	/**
	 * The receiver records a paused track only while this flag is true.
	 */
	boolean pausingAudio;

	private BroadcastReceiver pauseReceiver;
	private Runnable afterAd;

	protected abstract int getAdType();

	protected abstract void reset();

	protected abstract boolean loadInterstitial(Activity activity);

	protected abstract boolean isLoaded();

	protected abstract boolean showInterstitial(Activity activity);

	protected abstract void destroy();

	/**
	 * Shows a loaded ad and runs next once it has closed; with none loaded, next runs at once and
	 * an ad is loaded for the next time.
	 */
	final void showThen(Activity activity, Runnable next) {
		// The follow-up is deferred only when an ad really started showing; otherwise the user is
		// never held up.
		if (isLoaded() && showInterstitial(activity)) {
			afterAd = next;
		} else {
			// The result of the load is not checked, because next runs either way.
			loadInterstitial(activity);
			next.run();
		}
	}

	/** Listens for the player pausing, to keep the track it paused for the ad. */
	void prepareForShow(Activity activity) {
		// A track recorded for an earlier ad is cleared so that only this show's pause counts.
		pausedAudioItem = null;
		pauseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// "Paused" is the name() of AudioService.PlayerState.Paused, which setState sends
				// in the STATE extra.
				if (pausingAudio && "Paused".equals(intent.getStringExtra(P + "extra.STATE"))) {
					pausedAudioItem = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
				}
			}
		};
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on the application context, so it outlives the activity until
		// cleanUpAfterShow is called; calling prepareForShow twice without cleanup replaces the
		// field and the first receiver can no longer be unregistered.
		activity.getApplicationContext().registerReceiver(pauseReceiver, filter);
	}

	void cleanUpAfterShow(Context context) {
		if (pauseReceiver != null) {
			// Unregisters through the application context, matching the registration, whichever
			// context is passed in.
			context.getApplicationContext().unregisterReceiver(pauseReceiver);
			pauseReceiver = null;
		}
	}

	/** The ad has closed: what waited for it runs now. */
	void notifyAdClosed() {
		// The field is cleared before running, so a repeated close notice cannot run the follow-up
		// twice.
		Runnable next = afterAd;
		afterAd = null;
		if (next != null) {
			next.run();
		}
	}

	/** No ad could be loaded; the next showThen loads again. */
	void notifyAdFailed() {
		// The follow-up is dropped without being run.
		afterAd = null;
	}
}
