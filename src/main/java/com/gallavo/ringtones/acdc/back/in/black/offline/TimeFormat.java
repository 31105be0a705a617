/*
 * Turns milliseconds into clock text; for example 3,725,000 ms is 3725 s, so 1 hour, 62 % 60 = 2
 * minutes and 5 seconds, giving "1:02:05".
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import java.util.Locale;

/**
 * Play times as the screens show them.
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/** "m:ss", or "h:mm:ss" from an hour; a negative time is "0:00". */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
