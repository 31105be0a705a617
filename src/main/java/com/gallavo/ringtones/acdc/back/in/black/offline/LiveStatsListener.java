/*
 * Receives a stream's statistics; a failed fetch first reports its URL and error code, then the
 * empty statistics.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * Told a live stream's statistics; a failed fetch first reports its URL and error code, then
 * empty statistics.
 */
interface LiveStatsListener {
	void onStatsReceived(LiveStats stats);

	void onError(String url, int code);
}
