/*
 * Stand-in for the analytics SDK's agent (the SDK is not served here). No network: a session's
 * properties and events are kept in memory and written to the log under the tag "Analytics".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {

	private static final String TAG = "Analytics";
	private static boolean active;
	private static final Map<String, String> properties = new HashMap<>();
	private static final List<String> events = new ArrayList<>();

	private a() {
	}

	/** Starts a session and tells the listener. */
	public static synchronized void a(Context context, b listener) {
		active = true;
		Log.i(TAG, "session started: " + context.getPackageName());
		if (listener != null) {
			listener.a();
		}
	}

	/** True while a session is active. */
	public static synchronized boolean a() {
		return active;
	}

	/** Ends the session; its properties and events are dropped. */
	public static synchronized void b() {
		active = false;
		properties.clear();
		events.clear();
		Log.i(TAG, "session ended");
	}

	/** Sets a property of the session. */
	public static synchronized void a(String name, String value) {
		properties.put(name, value);
		Log.i(TAG, "property " + name + "=" + value);
	}

	/** Logs an event with its parameters. */
	public static synchronized void a(String event, Map<String, String> parameters) {
		String entry = event + " " + parameters;
		events.add(entry);
		Log.i(TAG, "event " + entry);
	}
}
