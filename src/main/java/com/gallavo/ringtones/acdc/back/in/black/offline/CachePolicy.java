/*
 * Decides whether caching is possible by making sure the cache directory of AudioCacheMap exists.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import java.io.File;

/**
 * Whether tracks may be cached now: the cache folder exists or can be made.
 */
final class CachePolicy {

	private CachePolicy() {
	}

	static boolean isAllowed() {
		File dir = new File(AudioCacheMap.EMPTY_MAP.getDirectory());
		// False when the path names a regular file or the directory cannot be created.
		return dir.isDirectory() || dir.mkdirs();
	}
}
