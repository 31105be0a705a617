/*
 * Receives the tag lookup result for one item on the Audio313811 screen and stores it in the
 * activity's track info fields. It also clears the running task and the pending item, so the
 * activity is ready for the next lookup once dialog 2 shows.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio313811_TrackInfoCallback implements DetailsListener {

	final Audio313811	activity;
	final AudioItem	audioItem;

	Audio313811_TrackInfoCallback(Audio313811 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Removes dialog 3, fills the track info fields and shows dialog 2.
	 */
	@Override
	public final void onDetails(TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.infoTask = null;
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
		// Each shown dialog starts at scroll position 0.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Cleared only after the fields are filled, just before dialog 2 is shown.
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
