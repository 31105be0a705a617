package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio313811$17 implements DetailsListener {

	final Audio313811	this$0;
	final AudioItem	val$audioItem;

	Audio313811$17(Audio313811 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	/**
	 * Removes dialog 3, fills the track info fields and shows dialog 2.
	 */
	@Override
	public final void onDetails(TrackDetails trackDetails) {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = val$audioItem.title;

		// Null details leave artist, album and year empty, not null. Title and description always
		// come from the item.
		if (trackDetails != null) {
			this$0.trackInfoArtist = trackDetails.artist;
			this$0.trackInfoAlbum = trackDetails.album;
			this$0.trackInfoYear = trackDetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
