package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio320211$17 implements TrackMetadataListener {
	final Audio320211 audioActivity;
	final AudioItem item;

	Audio320211$17(Audio320211 parent, AudioItem audioItem) {
		audioActivity = parent;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audioActivity.removeDialog(3);
		audioActivity.dismissNowPlayingNotification();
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
		audioActivity.setNowPlayingTitle();
		audioActivity.showingTrackInfo = true;
		audioActivity.showNowPlayingNotification();
		audioActivity.showDialog(2);
	}

}
