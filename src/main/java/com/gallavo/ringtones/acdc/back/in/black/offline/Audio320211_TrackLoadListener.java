/*
 * Used by the live stats lookup for one stream item on the Audio320211 screen.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * Passes stats for this item to the activity. Error codes -1 and -3 keep the stream URL in
 * lastBadStatsUrl, and other codes are ignored.
 */
final class Audio320211_TrackLoadListener implements LiveStatsListener {
	final Audio320211 audioActivity;
	final AudioItem item;
	
	Audio320211_TrackLoadListener(Audio320211 parent, AudioItem audioItem) {
		audioActivity = parent;
		item = audioItem;
	}
	
	@Override
	public final void onStatsReceived(LiveStats stats) {
		audioActivity.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
		case -1:
			// fall-thru
		case -3:
			// Holds only the latest failure; a new failing URL replaces the old one.
			audioActivity.lastBadStatsUrl = url;
			break;
		default:
			break;
		}
	}
	

}
