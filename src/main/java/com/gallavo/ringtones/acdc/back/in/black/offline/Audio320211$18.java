package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio320211$18 implements Runnable {
	final Audio320211 audioActivity;
	final AudioItem item;

	Audio320211$18(Audio320211 parent, AudioItem audioItem) {
		audioActivity = parent;
		item = audioItem;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(3);
		audioActivity.infoTask = null;
		audioActivity.pendingTrack = null;
		audioActivity.trackInfoTitle = item.title;
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoYear = "";
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = item.description;
		audioActivity.trackInfoScrollY = 0;
		audioActivity.showingTrackInfo = true;
		audioActivity.showDialog(2);
	}

}
