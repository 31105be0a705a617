/*
 * Receives a file's tags on the main thread, or null when they could not be read.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * Told a file's tags on the main thread; null when they could not be read.
 */
interface DetailsListener {
	void onDetails(TrackDetails details);
}
