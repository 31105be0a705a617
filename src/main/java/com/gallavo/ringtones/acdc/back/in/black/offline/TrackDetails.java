/*
 * Reads four tags into public strings from a retriever whose data source is already set. Where the
 * first key is missing or empty it tries a second key, and it hands callers empty strings instead
 * of null.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class TrackDetails {

	public String title;
	public String artist;
	public String album;
	public String year;

	/** The tags the retriever's data source holds; a missing tag is empty. */
	static TrackDetails from(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		// Title and album pass the same key twice, so they have no other tag to fall back to.
		details.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_TITLE);
		details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_DATE);
		return details;
	}

	/**
	 * Example: with no artist tag but an album artist "X" the result is "X"; with neither it is
	 * "".
	 */
	private static String tag(MediaMetadataRetriever retriever, int key, int fallbackKey) {
		String value = retriever.extractMetadata(key);
		if (value == null || value.isEmpty()) {
			value = retriever.extractMetadata(fallbackKey);
		}
		return value != null ? value : "";
	}
}
