/*
 * Holds one audio list and the playback position in it: the tracks in order, a current index with
 * -1 for none, shuffle and repeat modes, the player state the list view shows, and descriptive
 * header fields. next and previous move the index according to the repeat mode, and shuffle
 * reorders the tracks while keeping the current one. PlaylistExpander builds a list from string
 * arrays, and PlaylistLoader stores one as JSON with a timestamp and reads it back. Identity rests
 * on the id alone, so lists with the same id count as the same list even when their tracks differ.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes and the header
 * of the list it was made from. Lists made from the same template share its id.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	public String description;
	public String source;
	public String author;
	public String version;
	public String category;
	public String format;
	public String genre;
	public String artwork;
	public String assetFolder;
	public String activityClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track. setCurrentIndex stores any value unchecked, and getCurrentItem
	 * returns null for any index out of range.
	 */
	private int currentIndex = -1;

	/**
	 * True when the track types name anything but assets: such a list goes through its playlist
	 * manager, which keeps it in a file and expands it again when that file is stale.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		// Types are checked only for indices that also have a file; with 3 types and 2 files, only
		// types 0 and 1 are checked. It returns true at the first type that is not ASSET.
		int count = Math.min(types.length, context.getResources().getStringArray(filesResId).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.Type.fromName(types[i]) != AudioItem.Type.ASSET) {
				return true;
			}
		}
		return false;
	}

	/** Runs before a list handed over by the player is matched against the screen's list. */
	public static void debugLog() {
		Log.d("Playlist", "sync");
	}

	public int size() {
		return items.size();
	}

	/** The same list (same id), whatever its content or order. */
	public boolean isSame(Playlist other) {
		// A null id matches nothing, not even this same list.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list with the same tracks in the same order. */
	public boolean matches(Object other) {
		// Needs equal ids and then, track by track, isSameAs in the same order.
		return other instanceof Playlist && isSame((Playlist) other) && hasSameOrder((Playlist) other);
	}

	public boolean hasSameOrder(Playlist other) {
		// The same instance returns true at once; otherwise the sizes must match before each pair
		// is compared with isSameAs.
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string match, and the first track with that uri wins, so a duplicate uri later
			// in the list is never returned.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Puts the tracks in random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		// After the reorder, indexOf finds the current track again so currentIndex follows it;
		// with no current track the index stays as it was, for example -1.
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/** Steps back one track; at the first it wraps to the last only when repeating all tracks. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With 3 tracks, index 2 goes to 1. At 0 or -1 it goes to 2 when repeating all tracks and
		// to 0 otherwise, and the call returns true whenever the list is not empty.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
		return true;
	}

	/**
	 * Advances: a finished track repeats when repeating one track; past the last track the list
	 * wraps when repeating all tracks and otherwise ends (false, no current track).
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a track that finished on its own repeats. A MANUAL skip under ONE_TRACK still moves
		// on, and so does a call with no valid current index.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
			return true;
		}
		// This also covers the case of no current track: -1 + 1 = 0 starts at the first track.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		// For example, 3 tracks at index 2 with repeat OFF, or ONE_TRACK on a manual skip: the
		// index becomes -1 and the call returns false.
		currentIndex = -1;
		return false;
	}

	/**
	 * Makes a list: from a screen's template (path and modes, tracks from the resource arrays),
	 * or in a playlist manager from a list's id and name plus the tracks of the four arrays.
	 */
	public static class PlaylistExpander {

		/**
		 * build uses it as both the list's id and its asset folder.
		 */
		public String path;
		public String name;
		public String description;
		public String source;
		public String author;
		public String version;
		public String category;
		public String format;
		public String genre;
		public String artwork;
		public String activityClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile because cancel may come from a different thread than the one adding tracks; the
		 * flags are read and written without locking.
		 */
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean finished;

		/**
		 * The context is not used.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			return addTracks(context.getResources().getStringArray(filesResId),
					context.getResources().getStringArray(titlesResId),
					context.getResources().getStringArray(descriptionsResId),
					context.getResources().getStringArray(typesResId));
		}

		/** Adds a track for each file; a missing title, description or type is left empty or asset. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			// Checked on each pass, so a cancel stops adding partway through; build then returns
			// null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				// Missing titles and descriptions become empty strings, a missing type passes null
				// to fromName, and extra entries beyond the files are ignored.
				tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "",
						AudioItem.Type.fromName(i < types.length ? types[i] : null)));
			}
			return this;
		}

		/** The list, or null when it was cancelled. */
		public Playlist build() {
			// Marks the expander finished even when it was cancelled, so isPending is false
			// afterwards.
			running = false;
			finished = true;
			if (cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.assetFolder = path;
			playlist.name = name;
			playlist.description = description;
			playlist.source = source;
			playlist.author = author;
			playlist.version = version;
			playlist.category = category;
			playlist.format = format;
			playlist.genre = genre;
			playlist.artwork = artwork;
			playlist.activityClassName = activityClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The list receives references to the same AudioItem objects, not copies made here.
			playlist.items.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			// True only before either addTracks or build has run.
			return !running && !finished;
		}
	}

	/**
	 * Reads and writes a list as JSON in the app's files dir, with the time it was written.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Public and volatile, so another thread may set CANCELLED while load runs; load checks
		 * for it once the read is done.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * load sets it from the file. save writes the current time into the file but does not
		 * update this field.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException. A file that is no playlist
		 * leaves the loader failed, a cancel during the read leaves it cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			String text;
			// The whole file is read into memory in 8192-byte chunks and decoded as UTF-8; errors
			// while opening or reading propagate as IOException.
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				text = out.toString("UTF-8");
			}
			// A cancel during the read skips parsing and leaves playlist and timestamp unchanged.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// A missing timestamp, like any other JSONException, ends in FAILED without
				// throwing.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = toJson(playlist);
				// The timestamp is stored in the same object, alongside the header keys and the
				// tracks.
				json.put("timestamp", System.currentTimeMillis());
				out.write(json.toString().getBytes("UTF-8"));
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// Wrapped so that callers handle a JSON failure the same way as a write failure.
				throw new IOException(e);
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/**
		 * This key order must match the values array in toJson and the v indices in fromJson, so a
		 * new header field means changing all three.
		 */
		private static final String[] HEADER = {"id", "name", "description", "source", "author", "version",
				"category", "format", "genre", "artwork", "assetFolder", "activityClassName"};

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			String[] values = {p.id, p.name, p.description, p.source, p.author, p.version, p.category,
					p.format, p.genre, p.artwork, p.assetFolder, p.activityClassName};
			for (int i = 0; i < HEADER.length; i++) {
				// putOpt leaves out null values, and isNull in fromJson treats an absent key as
				// null, so null fields read back as null.
				json.putOpt(HEADER[i], values[i]);
			}
			json.put("expandMode", p.expandMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.putOpt("description", item.description).put("type", item.type.name())
						.putOpt("album", item.album).putOpt("artist", item.artist).putOpt("year", item.year));
			}
			return json.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			String[] v = new String[HEADER.length];
			for (int i = 0; i < HEADER.length; i++) {
				v[i] = json.isNull(HEADER[i]) ? null : json.getString(HEADER[i]);
			}
			p.id = v[0]; p.name = v[1]; p.description = v[2]; p.source = v[3]; p.author = v[4]; p.version = v[5];
			p.category = v[6]; p.format = v[7]; p.genre = v[8]; p.artwork = v[9]; p.assetFolder = v[10];
			p.activityClassName = v[11];
			// Modes are stored by enum name, so a renamed constant no longer matches files already
			// written.
			p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
						t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
				item.album = t.optString("album", null);
				item.artist = t.optString("artist", null);
				item.year = t.optString("year", null);
				p.items.add(item);
			}
			return p;
		}
	}
}
