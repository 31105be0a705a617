/*
 * Fetches a remote track's metadata off the main thread with MediaMetadataRetriever, then hands
 * the resulting TrackDetails, or null, to the listener in onPostExecute.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackDetails> {

	private final DetailsListener listener;

	RemoteInfoTask(DetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is used, and it is passed with an empty headers map.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackDetails.from(retriever);
		} catch (RuntimeException e) {
			// Any runtime failure, such as an unreachable URL, gives the listener null.
			return null;
		} finally {
			// The retriever is released on every path, and a failure while releasing is ignored so
			// it cannot replace the result.
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				/* ignored */
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onDetails(details);
	}
}
