/*
 * Shows the track info dialog for an Audio320211 item whose tags were not read, with title and
 * description from the item and every other field emptied.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio320211_TrackInfoRunnable implements Runnable {
	final Audio320211 audioActivity;
	final AudioItem item;

	Audio320211_TrackInfoRunnable(Audio320211 parent, AudioItem audioItem) {
		audioActivity = parent;
		item = audioItem;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(Audio320211.DIALOG_GETTING_INFO_ID);
		audioActivity.infoTask = null;
		audioActivity.pendingTrack = null;
		audioActivity.trackInfoTitle = item.title;
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoYear = "";
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = item.description;
		// The new dialog opens scrolled to its top.
		audioActivity.trackInfoScrollY = 0;
		audioActivity.showingTrackInfo = true;
		audioActivity.showDialog(Audio320211.DIALOG_TRACK_INFO_ID);
	}

}
