package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Application;

/**
 * The app's Application; getInstance() gives static helpers a context.
 */
public class AndromoApplication extends Application {

	private static AndromoApplication instance;

	public static AndromoApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
