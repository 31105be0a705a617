/*
 * Shows dialog 2 for an Audio313811 item whose tags were not read, with title and description from
 * the item and artist, album, year and stream status emptied.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio313811_TrackInfoRunnable implements Runnable {

	final Audio313811	activity;
	final AudioItem	audioItem;

	Audio313811_TrackInfoRunnable(Audio313811 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * The no-details path. Unlike the details listener, the pending item is cleared here before
	 * the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// The new dialog opens scrolled to its top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
