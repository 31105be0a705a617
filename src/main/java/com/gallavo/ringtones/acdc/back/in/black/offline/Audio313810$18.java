package com.gallavo.ringtones.acdc.back.in.black.offline;

final class Audio313810$18 implements Runnable {

	final Audio313810	this$0;
	final AudioItem	val$audioItem;

	Audio313810$18(Audio313810 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	/**
	 * The no-details path. Unlike the details listener, the pending item is cleared here before
	 * the fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
