/*
 * Failure path of the Audio320211 lookup: it drops the getting-info dialog and shows a long toast,
 * changing no field of the activity.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.widget.Toast;

final class Audio320211_TrackInfoErrorRunnable implements Runnable {
	final Audio320211 audioActivity;

	Audio320211_TrackInfoErrorRunnable(Audio320211 parent) {
		audioActivity = parent;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(Audio320211.DIALOG_GETTING_INFO_ID);
		Toast.makeText(audioActivity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
