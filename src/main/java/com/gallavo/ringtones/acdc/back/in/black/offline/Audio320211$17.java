package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio320211$17 implements DetailsListener {
	final Audio320211 audioActivity;
	final AudioItem item;

	Audio320211$17(Audio320211 parent, AudioItem audioItem) {
		audioActivity = parent;
		item = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails metadata) {
		audioActivity.removeDialog(3);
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
		audioActivity.trackInfoScrollY = 0;
		audioActivity.showingTrackInfo = true;
		audioActivity.pendingTrack = null;
		audioActivity.showDialog(2);
	}

}
