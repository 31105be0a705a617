/*
 * Holds the mutable cache record of one track: its state, file path, download progress and whether
 * the file is complete.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * The cache entry of one track.
 */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	/**
	 * The same instance is returned by every empty() call, so writes to it are seen by all
	 * holders.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	public String path = "";
	public int progress;
	/** The file at path is complete. */
	public boolean downloaded;

	public static CacheItem empty() {
		return EMPTY;
	}
}
