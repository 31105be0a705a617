/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, with the intent's
 * action choosing the job. Each job records its progress under a shared-preferences status key
 * through setStatus, so other components can query it with the static getStatus, isLoading,
 * isExpanding and isSaving helpers without binding to the service. A loaded or expanded playlist
 * is kept in a static field, so a later EXPAND or SAVE intent works on it. Results go out as
 * broadcast intents carrying the filename, playlist id or status name. A CANCEL intent is caught
 * in onStartCommand, before it is queued, and flags the running loader or expander.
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

public class Audio320211_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; the loader and expander fields are shared the same way.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// holds the playlist between loading and expanding operations
	private static Playlist currentPlaylist;

	/**
	 * Gives other classes in the package the playlist that the last LOAD or EXPAND produced, or
	 * null if there is none.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio320211_PlaylistManager()
	{
		super("Audio320211_PlaylistManager");
	}

	/**
	 * Reads the file through a new loader held in the field, so onStartCommand can cancel it.
	 * Returns the playlist only when it loaded and is fresh; otherwise returns null with the
	 * status set to the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before the read, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(Audio320211_PlaylistManager.this, filename);
				
				// A cancelled load sets no status here; onHandleIntent detects the cancel and
				// reports CANCELLED_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else if (!loader.isCancelled())
				{
					// With a maximum of 86400000 ms, a file stamped 90000000 ms before now gives
					// an age over the limit, so it is STALE. A maximum of zero or less accepts any
					// age, and a negative age counts as stale.
					long age = now - loader.timestamp;
					
					if (maxAgeMilisecs <= 0 || (age >= 0 && age <= maxAgeMilisecs))
					{
						// only reaches here if there was no error loading the file
						playlist = loader.getPlaylist(Audio320211_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than a load error; other I/O
				// failures become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}

	/**
	 * Reads the status that setStatus persisted in the same preference file, so it works from any
	 * context. Returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return (status);
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * Null or empty input fails with an ERROR_SAVING broadcast. Otherwise it wraps the playlist in
	 * a loader, writes it and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel during the save targets this loader,
			// though onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (loader != null)
			{
				try
				{
					loader.save(Audio320211_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates both the field and the preferences; commit writes synchronously, so a reader sees
	 * the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries whatever setStatus last stored. The filename and id extras are left
	 * out when null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctxt)
	{
		return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading as well as LOADING itself.
	 */
	static boolean isLoading(ContextWrapper ctxt)
	{
		PlaylistStatus status = getStatus(ctxt);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctxt)
	{
		PlaylistStatus status = getStatus(ctxt);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// On shutdown, a running or pending loader is marked cancelled unless the status is
		// SAVING, which lets a save in progress finish. A running or pending expander is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// LOAD sets LOADING first so status queries see it during the read. A missing MAX_AGE
			// extra defaults to 86400000 ms, one day.
			if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent bcIntent = new Intent();
							bcIntent.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Storing the playlist here is what lets a later EXPAND or SAVE intent
							// use it.
							currentPlaylist = playlist;
							bcIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcIntent);
						}
					}
					else
					{
						// The NOT_LOADED broadcast carries the status loadPlaylist set: NOT_FOUND,
						// STALE or ERROR_LOADING.
						Intent bcIntent = new Intent();
						bcIntent.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS", status.name());
						bcIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcIntent);
					}
				}
			}
			else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works from the playlist left by an earlier LOAD or EXPAND. With none, it
				// fails with ERROR_EXPANDING and no playlist id.
				Playlist source = currentPlaylist;
				
				if (source != null)
				{
					String playlistId = source.id;
					// Each resource id becomes 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME");
					// The playlist is saved only when the filename is non-empty and the
					// SAVE_AFTER_EXPANDING flag is true.
					boolean save = filename != null && (!"".equals(filename)) && intent.getBooleanExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else
					{
						Resources res = getResources();
						
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							
							if (expander != null)
							{
								// The four string arrays come from the resource ids in the intent,
								// and the metadata copied below makes the new playlist keep the
								// source's description, author, category and artwork alongside its
								// id and name.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrsResId);
								String[] track_types = res.getStringArray(typesResId);
								expander.description = source.description;
								expander.author = source.author;
								expander.category = source.category;
								expander.artwork = source.artwork;
								Playlist.PlaylistExpander newHead = expander.addTracks(files, titles, descriptions, track_types);
								// The playlist is built from the head that addTracks returns.
								playlist = newHead.build();
							}
							else
							{
								playlist = null;
							}
						}
					}
					
					// A cancel during expansion wins over a playlist that was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent bcIntent = new Intent();
							bcIntent.setAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = playlist;
							bcIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(bcIntent);
						}
						
						// The save runs in the same job after the EXPANDED broadcast, moving the
						// status to SAVING, then SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes whatever currentPlaylist holds; when that is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the running job instead of waiting behind it. The intent is still passed on to super,
		// and onHandleIntent ignores it there.
		if (intent != null && "com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
}
