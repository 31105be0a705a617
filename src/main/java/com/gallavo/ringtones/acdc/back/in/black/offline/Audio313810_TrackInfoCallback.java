/*
 * Receives the tag lookup result for one audio item on the Audio313810 screen, copies it into the
 * activity's track info fields and swaps the getting-info dialog for the track info dialog.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio313810_TrackInfoCallback implements DetailsListener {

	final Audio313810	activity;
	final AudioItem	audioItem;

	Audio313810_TrackInfoCallback(Audio313810 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Removes the getting-info dialog, fills the track info fields and shows the track info dialog.
	 */
	@Override
	public final void onDetails(TrackDetails trackDetails) {
		activity.removeDialog(Audio313810.GET_INFO_DIALOG_ID);
		// The task has finished, so the activity no longer holds it.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = audioItem.title;

		// Null details leave artist, album and year empty, not null. Title and description always
		// come from the item.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Each new track info dialog starts at scroll position 0.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfo = null;
		// Shown last, after every field it displays has been set.
		activity.showDialog(Audio313810.TRACK_INFO_DIALOG_ID);
	}
}
