/*
 * Declares the lookups and updates of a cache table keyed by a string, with one StatusListener
 * installed through setListener. Callers read an entry's item, state and paths by key, and record
 * progress, state, path and completion back into it.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * A map from a track's remote URI to its cache entry: where its file is and what state it is in.
 */
public interface CacheStore {

	/**
	 * Receives a file together with its cache state.
	 */
	interface StatusListener {
		void onStatusChanged(String file, CacheItem.CacheState state);
	}

	boolean contains(String key);

	CacheItem getItem(String key);

	boolean isCached(String key);

	CacheItem.CacheState getState(String key);

	String getPath(String key);

	String getTempPath(String key);

	String getPendingPath(String key);

	String getDirectory();

	void setListener(StatusListener listener);

	void setProgress(String key, int progress);

	void setProgress(String key, int progress, CacheItem.CacheState state);

	void setState(String key, CacheItem.CacheState state);

	void setPath(String key, String path);

	void setComplete(String key, boolean complete);
}
