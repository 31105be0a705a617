/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * by broadcast. Each ACTION_* intent moves the status through setStatus, which stores it both in a
 * field and in shared preferences, so other components can query progress through readStatus and
 * the is* helpers. The loaded or expanded playlist is kept in a static field; ACTION_EXPAND needs
 * one already set, by an earlier load or by setCurrentPlaylist, and ACTION_SAVE writes whichever
 * playlist is current. Cancel intents are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading or expanding.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio313812_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PREFERENCES_NAME = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313812.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	static final String EXTRA_FILENAME = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum cache age used by ACTION_LOAD when the
	 * intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long ONE_DAY_MILLISECS = 86400000;

	/**
	 * Static, so the playlist outlives this service instance, which an IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and all of them read or write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so while an expand runs all
	 * three helpers return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public Audio313812_PlaylistManager() {
		super("Audio313812_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader field also holds the saver built in savePlaylist, so it is left alone while
	 * SAVING to let a write in progress finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent manage;
			Intent notLoaded;
			Intent expanded;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the filename check so that the error broadcast reports
				// ERROR_LOADING instead of the previous status.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAge);
				
				// Checked after load returns, because a cancel arriving meanwhile only sets flags;
				// the expander check also catches an expander cancelled earlier in this same
				// instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Status is already FRESH here, set by loadPlaylist; the playlist becomes current
				// before the broadcast so receivers can fetch it with getCurrentPlaylist.
				if (loaded != null) {
					if (loaded != null) {
						manage = new Intent();
						manage.setAction(BROADCAST_PLAYLIST_LOADED);
						manage.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(loaded);
						manage.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(manage);
					}
					return;
				}

				else {
					// A null result leaves the status as STALE, NOT_FOUND or ERROR_LOADING, and
					// that name is sent so receivers can tell an outdated cache from a missing
					// file.
					notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(notLoaded);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				playlistId = currentPlaylist.id;

				// Each id defaults to 0 when its extra is absent; getStringArray below needs a
				// valid array resource id for each of the four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when all three hold: a non-null, non-empty filename and the
				// flag set to true.
				if (saveToFilename != null && !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}

				else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the current playlist's id and name, and the format,
						// version, category and genre fields below, so the expanded playlist keeps
						// the same identity and metadata.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.format = currentPlaylist.format;
							expander.version = currentPlaylist.version;
							expander.category = currentPlaylist.category;
							expander.genre = currentPlaylist.genre;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel from onStartCommand during addTracks or build wins over any playlist
				// that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}

				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(expanded);
					}
					
					// savePlaylist replaces EXPANDED with SAVING, then SAVED or ERROR_SAVING, and
					// sends its own broadcast after the expanded one.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveToFilename);
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or a blank filename, savePlaylist's guard ends this in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as the intent arrives, so a cancel takes effect while an earlier
	 * intent is still being handled. The cancel intent is still passed to super, which queues it,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the status ends as FRESH; in every other case it returns null
	 * and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long start;
		long age;
		long ageDiff;
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				start = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (loader.isCancelled()) {
					// cancelled: nothing is loaded
				}
				else {
					age = loader.timestamp;
					ageDiff = start - age;
					// Example: maxAge 86,400,000, start 100,000,000, timestamp 10,000,000 gives
					// ageDiff 90,000,000 > maxAge, so STALE. A timestamp later than start, giving
					// a negative ageDiff, is also STALE. A maxAge of 0 or less turns the age check
					// off.
					if (maxAge > 0 && (ageDiff < 0 || ageDiff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file is
				// reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	/**
	 * Sets ERROR_SAVING or SAVED and broadcasts the outcome itself, so callers do not broadcast
	 * after it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with a saver, which is why onDestroy checks for SAVING before
		// cancelling the loader.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first so broadcastError can read it; commit writes synchronously, so a
	 * readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = null;
		prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent manage = new Intent();
		manage.setAction(BROADCAST_ERROR);
		manage.addCategory(Intent.CATEGORY_DEFAULT);
		manage.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			manage.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			manage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(manage);
	}
}
