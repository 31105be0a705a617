/*
 * Holds the numbers and the song title parsed from a SHOUTcast statistics page.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * The statistics a SHOUTcast server gives for its stream (its 7.html page).
 */
public class LiveStats {

	/**
	 * Callers compare against this instance by identity to detect missing statistics.
	 */
	private static final LiveStats EMPTY = new LiveStats();

	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Package-private; it is filled only by LiveStatsTask.parse and is never null.
	 */
	String songTitle = "";

	/** The shared "no statistics" instance; callers compare with it by identity. */
	public static LiveStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
