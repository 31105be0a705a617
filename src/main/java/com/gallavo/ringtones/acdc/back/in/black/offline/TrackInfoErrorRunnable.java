/*
 * Removes dialog 3 from Audio313812 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio313812 audio;
    TrackInfoErrorRunnable(final Audio313812 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
