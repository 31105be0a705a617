/*
 * The screen's lifetime drives three links: onStart binds AudioService, registers a receiver for
 * playlist and playback broadcasts and asks Audio313812_PlaylistManager to load the saved list,
 * and onStop undoes the binding and the receiver. If the manager reports NOT_LOADED, the screen
 * builds a template from its resources and has the manager expand and save it. A LOADED or
 * EXPANDED broadcast then hands the playlist to the adapter. Track info runs through two dialogs:
 * a long press picks an item, dialog 3 starts the lookup that suits it, and the result fills the
 * fields that dialog 2 displays.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * The fourth audio screen: its playlist comes through Audio313812_PlaylistManager (loaded from
 * its file, or expanded from the track arrays when there is none), a tap plays a track through
 * AudioService and a long press offers its track info.
 */
public class Audio313812 extends AndromoActivity implements PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Prefix of every action, extra and broadcast name this screen shares with the services.
	 */
	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";
	/**
	 * Prefix of the playlist manager's actions and broadcasts.
	 */
	private static final String MANAGER = P + "Audio313812.PlaylistManager.";
	/**
	 * File the manager loads the saved playlist from and writes the expanded one to.
	 */
	private static final String FILENAME = "Audio313812_playlist.json";
	/**
	 * Path given to the playlist expander; it is used only when no saved playlist loads.
	 */
	private static final String PATH = "Audio313812/playlist_792606_671848_313812";
	/**
	 * Group id of the track info menu entry; the entry's item id carries the track position.
	 */
	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

	/**
	 * One checker for all instances; reachability is computed anew on each call.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Fields shown by dialog 2. A lookup sets them before the dialog is shown, onPrepareDialog
	 * reads them, and package access lets the helper callbacks write them.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is up; its OK button sets it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset applied each time dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/** URL of the last live stream whose stats page failed; it is not fetched again. */
	volatile String lastBadStatsUrl;
	/**
	 * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it;
	 * null when no lookup runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item chosen for track info, read when dialog 3 is prepared; null once the lookup has ended.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Created on the UI thread with the activity, so work posted to it may show and remove
	 * dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until a LOADED or EXPANDED broadcast brings the manager's current playlist; until then
	 * taps and menus do nothing.
	 */
	private Playlist playlist;
	private RecyclerView recyclerView;
	private View trackInfoView;
	/**
	 * Null until the service connects, and again after it disconnects; track taps are ignored in
	 * those times.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * A new receiver is made in every onStart and unregistered in onStop.
	 */
	private BroadcastReceiver playlistReceiver;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes the service's binder is a ServiceBinder; any other binder throws
			// ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio313812_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio313810));
		// A missing ad container is accepted, since AdBanner.load checks it for null.
		AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running; audioService is set only
		// later, when onServiceConnected runs.
		bindService(new Intent(P + "audio.action.START", null, this, AudioService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(P + "broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// On NOT_LOADED the screen falls back to expanding its own track resources.
				if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
					expandPlaylist();
				} else if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
					// A playback state change only redraws the rows; the playlist stays the same.
					recyclerView.getAdapter().notifyDataSetChanged();
				} else if (Audio313812_PlaylistManager.getCurrentPlaylist() != null) {
					playlist = Audio313812_PlaylistManager.getCurrentPlaylist();
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
				}
			}
		};
		registerReceiver(playlistReceiver, filter);
		// Only a start with no playlist yet asks for a load; after that the kept playlist is
		// reused across stop and start.
		if (playlist == null) {
			startService(new Intent(MANAGER + "action.LOAD", null, this, Audio313812_PlaylistManager.class)
					.putExtra(P + "PlaylistManager.extra.FILENAME", FILENAME)
					.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Undoes the binding made in every onStart, so binds and unbinds stay paired.
		unbindService(serviceConnection);
		serviceBound = false;
		unregisterReceiver(playlistReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A lookup still running when the screen is destroyed is cancelled with interruption.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}

	/** Hands the manager the list's template, then has it expand the track arrays and save them. */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PATH;
		expander.activityClassName = getClass().getName();
		Audio313812_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager receives only the ids of the four track arrays and reads the arrays itself.
		startService(new Intent(MANAGER + "action.EXPAND", null, this, Audio313812_PlaylistManager.class)
				.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio313812_track_files)
				.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio313812_track_titles)
				.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio313812_track_descriptions)
				.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio313812_track_types)
				.putExtra(P + "PlaylistManager.extra.FILENAME", FILENAME)
				.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
	}

	@Override
	public void onTrackClick(int position) {
		// A tap is ignored until a playlist has arrived and the service is connected, and also
		// when the position is out of range.
		if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
			playlist.setCurrentIndex(position);
			// The service gets the playlist with its current index already set, and its error
			// count goes back to 0 before the play request is sent.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			// The service supplies its own play action; the track index travels as an extra.
			startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
					.putExtra(P + "extra.TRACK_INDEX", position));
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// No menu entries are added before a playlist arrives or for a position with no item.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track position rides in the item id and is read back in onContextItemSelected.
			menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == CONTEXT_MENU_ID_TRACK_INFO && playlist != null) {
			// Dialog 3, prepared next, reads this item to choose the lookup; a null item makes the
			// prepare step post TrackInfoErrorRunnable.
			gettingTrackInfo = playlist.getItem(item.getItemId());
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** Shows a live stream's info: the dialog work is posted, as the stats may arrive off the UI thread. */
	void trackLoaded(final AudioItem item, final LiveStats stats) {
		// The task and the pending item are cleared right away on the caller's thread; the dialog
		// work follows on the UI thread.
		clearTrackInfoTask();
		clearPendingTrackInfo();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// LiveStats.empty() marks stats known to be unavailable and is compared by
				// identity; in that case only title and description are shown.
				if (stats != null && stats != LiveStats.empty()) {
					// A non-empty song title from the stream replaces the item's title.
					if (stats.getSongTitle().length() > 0) {
						trackInfoTitle = stats.getSongTitle();
					}
					String lineSeparator = System.getProperty("line.separator");
					// Five lines: online or offline from streamStatus (any non-zero value is
					// online), then current and unique listeners, peak, maximum and bitrate.
					// Example: streamStatus 1 with 12 current and 9 unique listeners gives the
					// online line, then the listeners line filled with 12 and 9.
					trackInfoShoutcast = getString(stats.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
							+ lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
							+ lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners)
							+ lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// Dialog 2 is shown only after every field is set, since onPrepareDialog fills it
				// from them.
				resetTrackInfoScroll();
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** The lookup has ended: no task is left to cancel. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/** A new track info dialog starts at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The lookup has ended: no item is pending. */
	void clearPendingTrackInfo() {
		gettingTrackInfo = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Each creation replaces the kept view, which onPrepareDialog then fills.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).create();
		} else if (id == 3) {
			// Indeterminate spinner shown while a lookup runs; cancelling it stops the task and
			// clears both pending fields.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					clearTrackInfoTask();
					clearPendingTrackInfo();
					// Removing the dialog, not just dismissing it, keeps it from being restored
					// with the activity, and the next showDialog(3) builds it anew.
					removeDialog(3);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog, so dialog 2 always shows the latest fields.
		if (id == 2) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
			showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			// Restores the saved scroll offset, which is 0 for a new dialog.
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
		} else if (id == 3) {
			// Dialog 3 starts a lookup each time it is shown; the kind of item picks the task.
			final AudioItem item = gettingTrackInfo;
			if (item == null) {
				handler.post(new TrackInfoErrorRunnable(this));
			} else if (item.type.isLiveStream()) {
				// A stream whose stats have already failed is not queried again; it goes straight
				// to trackLoaded with empty stats.
				if (item.uri.equals(lastBadStatsUrl)) {
					trackLoaded(item, LiveStats.empty());
				} else {
					LiveStatsTask task = new LiveStatsTask(new TrackLoadListener(this, item));
					// Stored before execute, so a cancel from dialog 3 can reach the task.
					trackInfoTask = task;
					task.execute(item.uri);
				}
			} else if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback(this, item));
				trackInfoTask = task;
				try {
					// The asset path joins the playlist's asset folder and the item's uri; if
					// openFd fails, the no-details runnable is posted instead.
					task.execute(getAssets().openFd(playlist.assetFolder + "/" + item.uri));
				} catch (IOException e) {
					handler.post(new TrackInfoRunnable(this, item));
				}
			} else {
				// Any other item is read from its uri as a remote file.
				RemoteInfoTask task = new RemoteInfoTask(new TrackInfoCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
	}

	/** A row of the track info dialog shows only when it has a value. */
	private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
		// Null and empty values both hide the heading, the separator line and the text together.
		int visibility = value == null || value.isEmpty() ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setVisibility(visibility);
		text.setText(value);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio313812_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent candidates come from a resource array, and its first entry is the Up target.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		// Not a detail screen, so onCreate applies no detail style.
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Called on each Up press as well as in onCreate, so the result is never cached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
