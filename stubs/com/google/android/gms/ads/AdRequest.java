/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: its ads come from Google's ad servers,
 * which can't be reached here. A request carries the test devices it was built with; no network
 * is used.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {

	final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = Collections.unmodifiableList(testDevices);
	}

	public static final class Builder {

		private final List<String> testDevices = new ArrayList<>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<>(testDevices));
		}
	}
}
