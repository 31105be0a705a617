package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.widget.Toast;

final class Audio320211$19 implements Runnable {
	final Audio320211 audioActivity;

	Audio320211$19(Audio320211 parent) {
		audioActivity = parent;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(3);
		Toast.makeText(audioActivity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
