/*
 * Abstract contract for an ad network helper: subclasses say whether they are enabled and which ad
 * type they use, and load or attach ads into a screen's views.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network's helper for ads shown in a view of a screen.
 */
public abstract class ViewAdHelperBase {

	protected abstract boolean isEnabled();

	/** Loads an ad into the container; false when none is loaded. */
	public abstract boolean loadAd(Activity activity, ViewGroup container, int adType);

	protected abstract boolean attachToView(Activity activity, View view);

	protected abstract int getAdType();
}
