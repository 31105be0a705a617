/*
 * Failure path of the Audio313810 track info lookup; it changes none of the activity's fields, so
 * the task and the pending item stay as they were.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.widget.Toast;

final class Audio313810_TrackInfoErrorRunnable implements Runnable {

	final Audio313810	activity;

	Audio313810_TrackInfoErrorRunnable(Audio313810 activity) {
		this.activity = activity;
	}

	/**
	 * Removes the getting-info dialog and shows a long toast.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio313810.GET_INFO_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
