/*
 * Reads the artist, album and year tags of one packaged asset on a background thread and passes
 * the result to its listener once the task completes. Only the first descriptor given to execute
 * is read.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset; closes its descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

	private final DetailsListener listener;

	AssetInfoTask(DetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(), afd[0].getLength());
			return TrackDetails.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				afd[0].close();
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
