package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.widget.Toast;

final class Audio313811$19 implements Runnable {

	final Audio313811	this$0;

	Audio313811$19(Audio313811 activity) {
		this$0 = activity;
	}

	/**
	 * Removes dialog 3 and shows a long toast (duration 1).
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
