package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * Relays stats and errors for one audio item to the activity.
 */
final class Audio313810$16 implements LiveStatsListener {

	final Audio313810	this$0;
	final AudioItem	val$audioItem;

	Audio313810$16(Audio313810 activity, AudioItem audioItem) {
		this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void onStatsReceived(LiveStats liveStats) {
		this$0.showTrackInfo(val$audioItem, liveStats);
	}

	@Override
	public final void onError(String badHtml, int what) {
		switch (what) {
		default:
			break;

		// Only error codes -3 and -1 keep the stream URL in lastBadHtml. Others are dropped.
		case -3:
		case -1:
			this$0.lastBadHtml = badHtml;
			break;
		}
	}
}
