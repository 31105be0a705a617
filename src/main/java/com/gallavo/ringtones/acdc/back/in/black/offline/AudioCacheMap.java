/*
 * Keeps download state for each remote URI: state, file path, progress and a downloaded flag.
 * Lookups never add entries, while every setter creates the entry on first use. The accessors lock
 * on the map, and setState notifies the listener outside the lock. Files and parcels use the same
 * JSON form.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache map of AudioCacheService: entries by remote URI, files in the app's audio cache
 * folder. It travels in intents as a Parcelable and is stored as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** Shared, never written to. */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

	/**
	 * Guarded by this object's lock; entry() is only called while holding it, or on a map not yet
	 * shared.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * Not written to JSON or to parcels, so a map read back has no listener.
	 */
	private StatusListener listener;

	@Override
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Unknown keys give CacheItem.empty() rather than a new entry, so lookups leave the map
		// unchanged.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	@Override
	public synchronized String getPath(String key) {
		return getItem(key).path;
	}

	@Override
	public String getTempPath(String key) {
		// The partial download sits next to its final file, with a .part suffix.
		return getPendingPath(key) + ".part";
	}

	/** A file name made from the key's hash, with the extension of the URI's last segment. */
	@Override
	public String getPendingPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// At most four characters may follow the dot: for track.backup the dot is at 5 and the
		// length is 12, 7 > 5, so there is no extension.
		String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
		return getDirectory() + File.separator + Integer.toHexString(key.hashCode()) + extension;
	}

	@Override
	public String getDirectory() {
		// Needs AndromoApplication.onCreate to have run, since getInstance() is null before that.
		return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getPath();
	}

	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	@Override
	public void setProgress(String key, int progress, CacheItem.CacheState state) {
		// The progress and the state take the lock separately, so a reader may see the new
		// progress together with the old state.
		setProgress(key, progress);
		setState(key, state);
	}

	@Override
	public void setState(String key, CacheItem.CacheState state) {
		StatusListener l;
		// The state is written under the lock, but the listener is called after the lock is
		// released, so it runs without holding this map's lock.
		synchronized (this) {
			entry(key).state = state;
			l = listener;
		}
		if (l != null) {
			l.onStatusChanged(key, state);
		}
	}

	@Override
	public synchronized void setPath(String key, String path) {
		entry(key).path = path;
	}

	@Override
	public synchronized void setComplete(String key, boolean complete) {
		entry(key).downloaded = complete;
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			// The state is stored by its enum name and read back with valueOf, so a renamed
			// CacheState constant no longer parses from older files.
			json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("path", item.path)
					.put("progress", item.progress).put("downloaded", item.downloaded));
		}
		return json.toString();
	}

	/**
	 * A missing field throws JSONException and fails the whole map; no entry is skipped.
	 */
	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject o = json.getJSONObject(key);
			// entry() runs without the lock here because the map is new and not yet shared.
			CacheItem item = map.entry(key);
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.path = o.getString("path");
			item.progress = o.getInt("progress");
			item.downloaded = o.getBoolean("downloaded");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		try {
			// A parcel holds the map as one JSON string; a JSON failure becomes an unchecked
			// IllegalStateException, because writeToParcel cannot throw checked exceptions.
			out.writeString(toJson());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// The reverse of writeToParcel: the string is parsed into a new map that has no
				// listener.
				return fromJson(in.readString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
