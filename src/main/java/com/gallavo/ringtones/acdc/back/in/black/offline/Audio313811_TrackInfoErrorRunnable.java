/*
 * Failure path of the Audio313811 track info lookup; the task, the pending item and the track info
 * fields all stay as they were.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.widget.Toast;

final class Audio313811_TrackInfoErrorRunnable implements Runnable {

	final Audio313811	activity;

	Audio313811_TrackInfoErrorRunnable(Audio313811 activity) {
		this.activity = activity;
	}

	/**
	 * Removes dialog 3 and shows a long toast.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
