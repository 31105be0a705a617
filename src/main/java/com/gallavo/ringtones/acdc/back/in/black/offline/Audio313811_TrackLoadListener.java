/*
 * Used by the live stats lookup for one stream item on the Audio313811 screen: stats go straight
 * to showTrackInfo, and a failing URL is remembered.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * Relays stats and errors for one audio item to the activity.
 */
final class Audio313811_TrackLoadListener implements LiveStatsListener {

	final Audio313811	activity;
	final AudioItem	audioItem;

	Audio313811_TrackLoadListener(Audio313811 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStatsReceived(LiveStats liveStats) {
		activity.showTrackInfo(audioItem, liveStats);
	}

	@Override
	public final void onError(String url, int what) {
		switch (what) {
		default:
			break;

		// Only error codes -3 and -1 keep the stream URL in lastBadStatsUrl. Others are dropped.
		case -3:
		case -1:
			// Holds only the latest failure; a new failing URL replaces the old one.
			activity.lastBadStatsUrl = url;
			break;
		}
	}
}
