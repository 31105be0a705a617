/*
 * Receives the tag lookup result for one item on the Audio320211 screen, fills the activity's
 * track info fields, clears its task and pending track, and replaces the getting-info dialog with
 * the track info dialog.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio320211_TrackInfoCallback implements DetailsListener {
	final Audio320211 audioActivity;
	final AudioItem item;

	Audio320211_TrackInfoCallback(Audio320211 parent, AudioItem audioItem) {
		audioActivity = parent;
		item = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails metadata) {
		audioActivity.removeDialog(Audio320211.DIALOG_GETTING_INFO_ID);
		audioActivity.infoTask = null;
		audioActivity.trackInfoTitle = item.title;
		if (metadata != null) {
			audioActivity.trackInfoArtist = metadata.artist;
			audioActivity.trackInfoAlbum = metadata.album;
			audioActivity.trackInfoYear = metadata.year;
		}
		else {
			audioActivity.trackInfoArtist = "";
			audioActivity.trackInfoAlbum = "";
			audioActivity.trackInfoYear = "";
		}
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = item.description;
		// A new dialog starts scrolled to its top.
		audioActivity.trackInfoScrollY = 0;
		audioActivity.showingTrackInfo = true;
		// Cleared only after the fields are filled, just before the dialog is shown.
		audioActivity.pendingTrack = null;
		audioActivity.showDialog(Audio320211.DIALOG_TRACK_INFO_ID);
	}

}
