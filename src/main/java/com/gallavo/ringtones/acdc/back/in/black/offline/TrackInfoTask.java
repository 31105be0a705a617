package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.os.AsyncTask;

/**
 * A running track info lookup: live stream statistics or a file's tags.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
