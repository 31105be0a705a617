/*
 * Process-wide memory cache of decoded asset images, keyed by asset path. Callers ask with
 * getBitmap, which on a miss starts the given ThumbnailLoader and returns null. Decoding and
 * storing happen in load().
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps decoded from asset images, kept in memory by asset path.
 */
public final class ImageCache {

	/**
	 * Lazily created and kept for the whole process.
	 */
	private static ImageCache instance;

	private final Context context;
	/**
	 * The 16 MiB limit is counted in bitmap bytes via sizeOf; e.g. a 512x512 ARGB_8888 image takes
	 * 1 MiB, so about 16 such images fit before the least recently used ones are evicted.
	 */
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(16 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			return value.getBitmap().getByteCount();
		}
	};

	private ImageCache(Context context) {
		// Only the application context is kept, so the singleton does not hold an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Synchronized so concurrent first calls create a single instance; later contexts are ignored.
	 */
	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache(context);
		}
		return instance;
	}

	/** The cached image of the asset; on a miss the loader is started and null returned. */
	public BitmapDrawable getBitmap(String assetPath, ThumbnailLoader loader) {
		BitmapDrawable drawable = cache.get(assetPath);
		if (drawable == null) {
			// On a miss the cache hands itself to the loader, and the caller gets null and must
			// expect the image later.
			loader.execute(this);
		}
		return drawable;
	}

	/** Decodes the asset and keeps it; null when it can't be read. */
	BitmapDrawable load(String assetPath) {
		try (InputStream in = context.getAssets().open(assetPath)) {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
			// decodeStream gives null for data it cannot decode; such an asset is not cached, so
			// every later request tries again.
			if (drawable.getBitmap() == null) {
				return null;
			}
			cache.put(assetPath, drawable);
			return drawable;
		} catch (IOException e) {
			return null;
		}
	}
}
