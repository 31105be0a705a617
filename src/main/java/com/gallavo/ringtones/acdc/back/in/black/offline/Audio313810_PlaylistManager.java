/*
 * Loads, expands and saves a shared Playlist on an IntentService worker thread, and reports each
 * outcome by broadcast. Progress is also written as a PlaylistStatus name to private
 * SharedPreferences, so other components can query it through readStatus and the isX helpers. LOAD
 * sets the static current playlist from a file, EXPAND builds a new playlist from it plus four
 * string-array resources, and SAVE writes it out, so EXPAND and SAVE need an earlier successful
 * LOAD or a setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread, where
 * it flags the running loader and expander; onDestroy cancels them too.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio313810_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MANAGER_STATUS = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The default maximum playlist age for LOAD when the intent has no such extra, 24 hours.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;

	public Audio313810_PlaylistManager() {
		super("Audio313810_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Loads a playlist from the given file.
	 * @return The loaded playlist, or null if it is stale, missing or could not be read.
	 */
	private Playlist loadPlaylist(final String filename, final long stalenessInMilliseconds) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy, on the main thread, can mark it
		// cancelled.
		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// E.g. a staleness of 86400000 and a timestamp two hours earlier give age 7200000,
				// so the status is FRESH. A staleness of 0 or less turns off the age check, and a
				// negative age counts as stale.
				final long time = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load leaves the status as the caller set it; a failed one is an error.
				if (loader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					final long age = time - loader.timestamp;

					if (stalenessInMilliseconds <= 0L || (age >= 0L && age <= stalenessInMilliseconds)) {
						playlist = loader.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					} else {
						saveStatus(PlaylistStatus.STALE);
					}
				}
				// else leave playlist as null
			} catch (final FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status stored by saveStatus, so any component of the app can ask. The stored
	 * string must match a PlaylistStatus constant name, because valueOf is applied to it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null && settings.contains(PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success the
	 * return skips the error broadcast, and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filenameToSaveAs) {
		if (playlistToSave != null && (filenameToSaveAs != null) && !"".equals(filenameToSaveAs)) {
			saveStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader != null) {
				try {
					loader.save(this, filenameToSaveAs);
					saveStatus(PlaylistStatus.SAVED);

					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filenameToSaveAs);
					sendBroadcast(i);

					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		// save error
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSaveAs, null);
	}

	/**
	 * Updates the in-memory copy, used by broadcastError and onDestroy, and the stored one. commit
	 * writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void saveStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the specific failure status
	 * first. A null filename or id is left out of the extras.
	 */
	private void broadcastError(final String filenameToSaveAs, final String expandedPlaylistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_MANAGER_STATUS, status.name());

		if (filenameToSaveAs != null) {
			error.putExtra(EXTRA_FILENAME, filenameToSaveAs);
		}

		if (expandedPlaylistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}

		sendBroadcast(error);
	}

	/**
	 * Each of these helpers reads the stored status anew, so it reflects the last saveStatus of
	 * any instance.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw).equals(PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// don't cancel saving a playlist
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is running or pending is marked cancelled, and its state is set
			// directly.
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, unlike the loader.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent i) {
		// Runs on the worker thread, one queued intent at a time.
		if (i != null) {
			final String action = i.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check, so readers see it at once.
				saveStatus(PlaylistStatus.LOADING);
				final String playlistFilename = i.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				Playlist playlist = null;
				boolean loadCancelled = false;

				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation can come from three sources: the ACTION_CANCEL flag, the
					// loader's state, or an expander left from an earlier EXPAND in this instance.
					loadCancelled = cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled());
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if (loadCancelled) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loaded.putExtra(EXTRA_FILENAME, playlistFilename);
					sendBroadcast(loaded);
				} else {
					// load error
					Intent error = new Intent();
					error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra(EXTRA_MANAGER_STATUS, status.name());
					error.putExtra(EXTRA_FILENAME, playlistFilename);
					sendBroadcast(error);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so later changes to it do not affect this
				// expansion.
				final Playlist playlistToExpand = currentPlaylist;

				// may be null if ACTION_EXPAND was received before ACTION_LOAD
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;

					final String expandedPlaylistId = playlistToExpand.id;
					boolean savedPlaylistFilenameAvailable = false;
					boolean savePlaylist = false;

					// All four ids must name string-array resources; a missing extra gives 0,
					// which getStringArray is then called with.
					final int urlsResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = i.getStringExtra(EXTRA_FILENAME);

					// Saving happens only when a non-empty filename is given and
					// EXTRA_SAVE_AFTER_EXPANDING is true.
					if (playlistFilename != null && !"".equals(playlistFilename)) {
						savedPlaylistFilenameAvailable = true;
						savePlaylist = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// The flag is checked once before starting; a cancel during expansion is
					// caught later through expander.isCancelled.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						final Resources expanderResources = getResources();

						if (expanderResources != null) {
							// Stored in a field so it can be cancelled. The metadata copied from
							// the source means the expanded playlist keeps the same id, name,
							// description, source, author and version.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (expander != null) {
								final String[] urls = expanderResources.getStringArray(urlsResId);
								final String[] titles = expanderResources.getStringArray(titlesResId);
								final String[] descriptions = expanderResources.getStringArray(descriptionsResId);
								final String[] tracktypes = expanderResources.getStringArray(tracktypesResId);
								expander.description = playlistToExpand.description;
								expander.source = playlistToExpand.source;
								expander.author = playlistToExpand.author;
								expander.version = playlistToExpand.version;
								expandedPlaylist = expander.addTracks(urls, titles, descriptions, tracktypes).build();
							}
						}
					}

					// Cancellation wins even if build produced a playlist, and currentPlaylist is
					// then left unchanged.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						saveStatus(PlaylistStatus.EXPANDED);

						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers that call getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(expanded);

						// Saving follows the EXPANDED broadcast, so the status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylist && savedPlaylistFilenameAvailable) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						// expand error
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					// Reached when there is no current playlist; the error broadcast then has
					// neither a filename nor an id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist also sets SAVING; a null current playlist or filename ends in
				// ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent i, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it can flag work the worker is
		// busy with. stopSelf then stops the service, which calls onDestroy.
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return (super.onStartCommand(i, flags, startId));
	}

	/**
	 * Static, so every instance in the process shares it; it is not persisted.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the rest of this instance's life, so any later LOAD or EXPAND
	 * it handles reports as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status passed to saveStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
