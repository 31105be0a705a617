/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * by broadcast. Progress is kept in a volatile status field and copied to SharedPreferences under
 * STATUS, where the static readStatus helpers find it. A successful LOAD or EXPAND replaces the
 * static currentPlaylist, and EXPAND and SAVE work on whatever it holds, so a LOAD or
 * setCurrentPlaylist has to come first. CANCEL is handled in onStartCommand before the intent is
 * queued: it sets a flag and cancels the active loader or expander.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio313811_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and expander in use are kept in fields so onStartCommand and onDestroy, on the
	 * main thread, can cancel them mid-operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	private volatile boolean cancelRequested;

	/**
	 * Static, so the playlist outlives each service run and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio313811_PlaylistManager() {
		super("Audio313811_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no STATUS key exists; otherwise it maps back the name() string that
	 * setStatus committed.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = ctx.getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent takes intents one at a time, so a
			// queued CANCEL would only run after the work it is meant to stop.
			if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		// The intent is still queued afterwards, CANCEL included, and its onHandleIntent branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running, so stopping the service does not cut
		// off a save; a loader that is reading is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() ||builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only together with FRESH; otherwise it returns null with NOT_FOUND,
	 * STALE or ERROR_LOADING. The loader goes into the field before reading, so a CANCEL can mark
	 * it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taking now before load keeps the time the read takes out of the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!loader.isCancelled()) {
					// With the default maxAge of 86,400,000 ms, a timestamp 90,000,000 ms before
					// now is over the limit, so STALE; a timestamp 1,000 ms ahead of now gives age
					// -1,000, which fails age > -1, also STALE.
					final long age = now - loader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if (maxAge <= 0 || (age > -1 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ignore) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ignore) {
				ignore.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// A cancelled read returns null and leaves the status as LOADING.
		return playlist;
	}

	/**
	 * A successful write sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns
	 * early. A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent bc = new Intent();
					bc.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bc);
					return;
				}
				catch (IOException ignore) {
					ignore.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		final SharedPreferences sp = getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and readStatus callers see it at once.
				spe.commit();
			}
		}
	}

	/**
	 * Carries the current status, which tells receivers which failure happened; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String plid) {
		final Intent bc = new Intent();
		bc.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bc.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (plid != null) {
			bc.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.PLAYLIST_ID", plid);
		}
		sendBroadcast(bc);
	}

	/**
	 * Runs on the single worker thread, one intent at a time; LOAD, EXPAND and SAVE each set a
	 * starting status before doing any work.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME");
				// Without the extra, max age is 86,400,000 ms, that is 24 hours.
				final long maxAge = intent.getLongExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// The result is used only if no CANCEL arrived and neither the loader nor the
					// expander is marked cancelled; otherwise CANCELLED_LOADING is reported.
					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						// Null here means NOT_FOUND, STALE or ERROR_LOADING, and the broadcast
						// carries that status so receivers can tell them apart.
						if (playlist == null) {
							final Intent resp = new Intent();
							resp.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resp.addCategory(Intent.CATEGORY_DEFAULT);
							resp.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS", status.name());
							resp.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resp);
						}
						else {
							if (playlist != null) {
								final Intent resp = new Intent();
								resp.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resp.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers can
								// read it through getCurrentPlaylist; the status stays FRESH.
								currentPlaylist = playlist;
								resp.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(resp);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

			}
			else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the playlist left by LOAD or setCurrentPlaylist; with
				// none, ERROR_EXPANDING is broadcast with no filename or id.
				Playlist playlist = currentPlaylist;

                if (playlist != null) {
					String plid = playlist.id;

					// These four extras name string-array resources for files, titles,
					// descriptions and track types; each defaults to 0 when absent.
					final int rfidsResId = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int rtidsResId = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int rdidsResId = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int rttidsResId = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME");
					// Saving follows expansion only when a non-empty filename is given and
					// SAVE_AFTER_EXPANDING is true.
					boolean saveAfter = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelRequested && playlist != null) {

						final Resources res = getResources();
						if (res != null) {

							String[] rfids = null;
							String[] rtids = null;
							String[] rdids = null;
							String[] rttids = null;

							// The expander copies the id, name and metadata of the current
							// playlist, adds tracks from the four arrays and builds a new
							// playlist; the field lets CANCEL reach it.
							builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (builder != null) {
								rfids = res.getStringArray(rfidsResId);
								rtids = res.getStringArray(rtidsResId);
								rdids = res.getStringArray(rdidsResId);
								rttids = res.getStringArray(rttidsResId);
								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.category = playlist.category;
								builder.version = playlist.version;
								playlist = builder.addTracks(rfids, rtids, rdids, rttids).build();
							}
							else {
								saveAfter = false;
								playlist = null;
							}
						}
						else {
							saveAfter = false;
							playlist = null;
						}
					}
					else {
						// A CANCEL that has already arrived ends the work here with
						// CANCELLED_EXPANDING, before any resource is read.
						saveAfter = false;
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
						return;
					}

					if (builder == null || !builder.isCancelled()) {
						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								final Intent resp = new Intent();
								resp.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								resp.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces currentPlaylist before the
								// broadcast, so a later SAVE writes the expanded version.
								currentPlaylist = playlist;
								resp.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(resp);
							}

							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING, each with its own broadcast.
							if (saveAfter) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plid);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
			else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.action.SAVE".equals(action)) {

				// SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
