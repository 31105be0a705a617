/*
 * Holds one playlist track as a uri, a title, a description and a Type, plus optional album,
 * artist and year tags that stay mutable after construction. It travels between components as a
 * Parcelable. Identity is decided by type and uri alone.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset (uri relative to the playlist's asset folder), a remote file
 * or a live stream (uri is a URL).
 */
public class AudioItem implements Parcelable {

	/** The kind of a track, named in the playlists' track_types arrays. */
	public enum Type {
		/**
		 * Each constant keeps the lower-case name used in track_types, which fromName matches.
		 */
		ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live");

		final String typeName;

		Type(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type a track_types entry names; an unknown name is an asset. */
		static Type fromName(String name) {
			// The match ignores case, so "Remote" gives REMOTE; null or an unmatched name falls
			// through to ASSET.
			for (Type type : values()) {
				if (type.typeName.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	/**
	 * empty() hands every caller this same object, so its tag fields are shared.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String album;
	public String artist;
	public String year;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** Only remote files that are not live streams can be cached. */
	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	/** True when the uri is a web address worth sharing. */
	public boolean isWebLink() {
		return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameAs(AudioItem other) {
		// Title, description and tags are ignored, so two items with the same type and uri are the
		// same track.
		return other != null && type == other.type && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same, while null against an item does not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads the fields back in exactly this order, so both lists must change
		// together.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The enum constant name (not typeName) is written and read back with Type.valueOf, so
		// renaming a constant breaks parcels written before.
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
