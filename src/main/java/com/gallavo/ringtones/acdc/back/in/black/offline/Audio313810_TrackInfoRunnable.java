/*
 * Shows the track info dialog for an Audio313810 item whose tags were not read: title and
 * description come from the item, while artist, album, year and stream status are emptied.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio313810_TrackInfoRunnable implements Runnable {

	final Audio313810	activity;
	final AudioItem	audioItem;

	Audio313810_TrackInfoRunnable(Audio313810 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * The no-details path. Unlike the details listener, the pending item is cleared here before
	 * the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio313810.GET_INFO_DIALOG_ID);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// The new dialog opens scrolled to its top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio313810.TRACK_INFO_DIALOG_ID);
	}
}
