/*
 * Runs a playlist screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService, and tracks downloaded copies through a bound AudioCacheService. The playlist comes
 * from Audio313810_PlaylistManager, which gets LOAD, EXPAND or SAVE intents and answers with
 * broadcasts that PlaylistManagerReceiver handles; a non-expandable playlist is built directly in
 * onCreate. Playback changes come back through AudioServiceReceiver and update the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes live in shared preferences and
 * are pushed to both the local and the service playlist. onStart binds and registers, and onStop
 * undoes both.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button wired in onCreate. It also serves
 * as the row-tap and long-press listener that refreshPlaylistView hands to each new
 * PlaylistAdapter.
 */
public class Audio313810 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
	 * can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Preference keys in the "...AudioActivity" shared preferences file, each holding an enum name
	 * that the getters turn back into a value with valueOf.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	protected RecyclerView recyclerView;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view is missing, so it
	 * survives in saved state and can be compared with the no_track string by the receivers.
	 */
	private String statusText;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView, timeTotalView;
	private Toast toast;
	/**
	 * Both colors are overwritten by applyColorTheme, which onCreate calls, and again whenever
	 * onToolbarSwatchReady fires.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Set just before bindService so that onStart and playTrackAt do not bind twice while waiting
	 * for onServiceConnected; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These menu flags are private and only read in this class: they decide which context-menu
	 * entries and whether the share toolbar action appear.
	 */
	private boolean showRingtoneMenu = true;

	private boolean showNotificationMenu = true;

	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * True while the track info dialog is up; its OK and cancel handlers clear it, it is kept
	 * across recreation, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Scroll offset and texts of the track info dialog, written by showTrackInfo or the info
	 * callbacks and carried through onSaveInstanceState so a recreated dialog shows the same
	 * content at the same scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; onContextItemSelected sets it before showing the
	 * progress dialog, and onPrepareDialog reads it to pick a fetch task.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Kept so the progress dialog's cancel listener and onDestroy can cancel the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream URL equal to this value skips the stats fetch in onPrepareDialog. volatile
	 * makes a write from a background thread visible to the UI thread.
	 */
	volatile String lastBadStatsUrl;

	/**
	 * The options-menu refresh item, or null when the menu is not created yet or the refresh item
	 * was removed because needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * expand the action once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
	 * expandable playlists and kept in saved state.
	 */
	private boolean needRefresh;
	/**
	 * True when the playlist is produced by the manager's expansion; it gates saving in onStop and
	 * re-syncing in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	private boolean configChanging;
	private CacheConnectionCallback cacheFragment;

	/**
	 * -1 means not yet resolved; onCreate replaces it with AppInfo.getSourceId, and the share
	 * fallback passes it to AppInfo.getAppName.
	 */
	int defaultColor = -1;
	private int toolbarColor;

	// Connection to audio player service
	private AudioService audioService;
	private boolean serviceBound = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs on the main thread once the bind from onStart or playTrackAt completes. It stores
		// the service, refreshes the seek bar, and then reconciles which playlist object the
		// service and this activity share.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through its serviceReference field; audioService must
			// be set before updateSeekBar runs on the next line, which reads it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// If paused, blink the current play time
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				// A paused service shows no progress updates, so the current time blinks instead
				// until a Playing or Preparing broadcast stops the ticker.
				if (progressTicker != null) {
					progressTicker.start();
				}
			}

			// Get the playlist from service
            if ((playlist != null) && (audioService != null)) {
                // An empty or missing service playlist gets this one. A playlist that isSame as
                // the service's is replaced by the service's instance, so both sides then share
                // one object with its current index and state. A different playlist leaves the
                // service untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Whenever a playlist is handed to the service, the error counter is reset and
                    // auto-play is turned off; the same pair of calls recurs in every path that
                    // sets or reuses the service playlist.
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        // Update the playlist view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from preferences after the sync, because getShuffleMode and
            // getRepeatMode may fall back to the playlist or service just set up.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * Here "playing" means the service holds a playlist that isSame as this one, whether or not
	 * audio is running. Pause and stop broadcasts still pass, but any other screen's playlist
	 * makes it false.
	 */
	private boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist())));
	}

	// Connection to cache service
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache service at this screen's own cache data file right after binding,
			// before any download or state query is made.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setItem("Audio313810_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Disconnection drops only the flag and cacheFragment; cacheService itself is still
			// referenced until something replaces it.
			cacheFragment = null;
		}
	};

	/**
	 * Each run flips the current-time label. blinkVisible starts false, so the first tick hides
	 * the label, the second shows it, and so on; the timing comes from Blinker.
	 */
	private Blinker progressTicker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks
	 * (showTrackInfo and the error and info runnables) run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service once a second while it plays. It reposts itself only while isPlaying is
	 * true, so the chain stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null){
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 from the service is passed to the seek bar as is, while the
					// label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager service to read the saved JSON file. The answer arrives later as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand the playlist
	 * from resources. onCreate passes 0 while track info is being restored and 86400000 ms (one
	 * day) otherwise.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.action.LOAD", null,
                this, Audio313810_PlaylistManager.class);
		loadIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", "Audio313810_playlist.json");
		loadIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists the enum
	 * name, and shows info as a toast. Menu paths pass null for info to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// Store the selection in preferences so it can be used next time
		SharedPreferences prefs = getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode call, possibly in the
				// same click, reads the new value.
				prefsEditor.commit();
			}
		}
		if ((info != null) && (info.length() > 0)) {
			showToast(info);
		}
	}

	/**
	 * The stored name is read with OFF as the default, so a first run with no preference yields
	 * OFF. A stored name that is not an enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Try to retrieve the setting from preferences
		SharedPreferences prefs = getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// If not found, try to get it from the playlist. If there is no playlist (i.e. first use),
			// try to get it from the service. If service is not running, set to default value
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The view is looked up lazily and cached; it stays null when the controls stub did not
	 * inflate, and then the call does nothing.
	 */
	private void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private TextView trackTitleView;
	/**
	 * statusText is updated before the view check, so a title set before the layout is ready still
	 * reaches onSaveInstanceState and is shown on recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the mode on the local playlist, then on the service's, persists the enum name, and
	 * toasts info. Choosing SEQUENTIAL only records the mode; nothing is reordered here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {
		// Set local playlist shuffle mode
		if (playlist != null) {
			// SHUFFLE reorders the local playlist right away, so the list the user sees changes
			// order before the service is touched.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set service playlist shuffle mode
		Playlist servicePlaylist = null;
		// The service playlist may be the same object as the local one after onServiceConnected
		// adopted it. Its shuffle only runs when there is no local playlist or hasSameOrder
		// reports a different order, which avoids reshuffling what was just shuffled.
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Store the selection in preferences so it can be used next time
		SharedPreferences prefs = getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ((info != null) && (info.length() > 0)) {
			showToast(info);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// Try to retrieve the setting from preferences
		SharedPreferences prefs = getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// If not found, try to get it from the playlist. If there is no playlist (i.e. first use),
			// try to get it from the service. If service is not running, set to default value
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps whatever drawable is shown and tints it active. SEQUENTIAL and any other value
	 * reset the drawable and tint it inactive. When no toolbar theme exists, applyColorTheme makes
	 * both colors equal and only the drawable differs.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Maps OFF to the plain repeat icon tinted inactive, ONE_TRACK to the repeat-one icon tinted
	 * active, and ALL_TRACKS to the plain icon tinted active. ONE_TRACK and ALL_TRACKS are told
	 * apart by drawable, OFF and ALL_TRACKS by tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary)); // Initialize color to the primary color
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); // Set color to user selection
                break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor,  PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/*
	 * Button state
	 */
	private void updatePlayPauseButtons(boolean playing){
        // The playing flag is combined with isPlaylistPlaying. When the service is playing another
        // screen's playlist, this screen still shows Play and hides Pause.
        boolean currentlyPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentlyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentlyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call because onStop sets the field to null. It is
	 * enabled only while the service holds this playlist. Its max is the track duration in the
	 * units getCurrentPosition uses, and a new change listener is attached on each call.
	 */
	private void updateSeekBar(){
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlaylistPlaying())) {
				seekBar.setEnabled(true);

				if(audioService.isReady()){
					seekBar.setMax(audioService.getDuration());
					// playTrackAt and onStop null trackTitleView, so the first update after either
					// one also refreshes the title from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormat.format(duration));
					} else {
						setTimeTotal("0:00");
					}

					// Starts the one-second progressUpdater chain only while audio is running; a
					// paused track keeps the position set just above.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// A service that is not ready yet has no duration, so the bar is parked at 0
					// and the total time label is left untouched.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek. The service is sought only when it holds
						// this playlist, but the time label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
						// currently nothing is done
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						// currently nothing is done
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The local current index is set first, even when the service is missing. The item is then
	 * fetched through the adapter; with no item or no service nothing else happens. Otherwise the
	 * service gets the playlist and a play intent with TRACK_INDEX.
	 */
	private void playTrackAt(int position){
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView is read without a null check, so this requires onCreate to have set it up.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(position);
		}
		if ((selectedItem != null) && (audioService != null)) {
			// Start the audio service
			audioService.setPlaylist(playlist);
			// The same intent that starts playback is used to bind when no bind is pending. The
			// seek bar then waits for onServiceConnected rather than being updated against a
			// missing service.
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.TRACK_INDEX", position);
			startService(i);

			// Update user interface
			trackTitleView = null; // Clear previous track info, will be updated by broadcastReceiver
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Builds an AUTOMATIC expander carrying the asset path and the current modes, and publishes it
	 * with setCurrentPlaylist before the EXPAND intent is sent. The intent carries the resource
	 * array ids, the file name and SAVE_AFTER_EXPANDING. The refresh spinner shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio313810_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio313810/playlist_792606_671848_313810";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio313810_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio313810_track_files);
		expandIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio313810_track_titles);
		expandIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio313810_track_descriptions);
		expandIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio313810_track_types);
		expandIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", "Audio313810_playlist.json");
		expandIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, so listeners and row
	 * layout are set once. The scroll position then comes from the activity's own preferences
	 * ("listIndex"), not from the shared file used for modes.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio313810));
			} else {
				PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Set the list view to the previously stored index position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			// The stored index comes from savePlaylistState; with nothing stored it is 0 and the
			// list stays at the top.
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
					if (layoutManager != null) {
						layoutManager.scrollToPosition(listIndex);
				}
			}
			// If set to auto-play, check if it has finished, and if so, start the playback
			if ((autoPlayPending) && (playlist != null) && (audioService != null)) {
				// Auto-play starts track 0 when the service is stopped, or paused on some other
				// playlist; a paused track of this playlist is left alone so it can resume.
				boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void savePlaylistState() {
		// Store the list view position so it can be restored later
		if (layoutManager != null) {
			// Records the first fully visible row so refreshPlaylistView can scroll back to it.
			// Player state and current track go to the same preferences when a playlist exists.
			int pos = 0;
			pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			// RecyclerView's NO_POSITION and ListView.INVALID_POSITION are both -1, so a list with
			// no fully visible row, such as an empty list, stores 0.
			if (pos == android.widget.ListView.INVALID_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void savePlaylistToFile(){
		Intent saveIntent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.action.SAVE", null,
				this, Audio313810_PlaylistManager.class);
		saveIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", "Audio313810_playlist.json");
		// The manager reads the playlist published here; publishing before startService means it
		// is in place before SAVE is handled.
		Audio313810_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Remembers the request in pendingRequestCode and pendingItemIndex, then needs
	 * WRITE_EXTERNAL_STORAGE. Granted: the sound is set at once and the pending pair cleared.
	 * Otherwise a rationale dialog or a direct request follows. The REQUEST_* value doubles as the
	 * permission request code so onRequestPermissionsResult knows which sound type to set.
	 */
	private void requestStorageThenSet(final int requestCode, final int selectedItem) {
		pendingRequestCode = requestCode;
		pendingItemIndex = selectedItem;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode at click time rather than the method
								// argument; both hold the same value unless another request
								// replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio313810.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing resets both pending values to -1 so a
								// later permission result cannot act on this choice.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Only the three REQUEST_* codes map to a sound type; any other code just clears the
			// pending state.
			switch (requestCode) {
				case REQUEST_RINGTONE_SET: setRingtoneOfType(selectedItem, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_NOTIFICATION_SET: setRingtoneOfType(selectedItem, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_ALARM_SET: setRingtoneOfType(selectedItem, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * A null TelephonyManager counts as available; only PHONE_TYPE_NONE makes this false. That
	 * hides the ringtone menu entry and blocks setting a call ringtone, while notification and
	 * alarm sounds still work.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isTelephonyAvailable = ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return isTelephonyAvailable;
	}

	/**
	 * Gives the localized label used in the "unable to set" messages. Only the three
	 * RingtoneManager types are accepted; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String text = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			text = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			text = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			text = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return text;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * systems need Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < 23) || (Settings.System.canWrite(this));
	}

	/**
	 * First step for setting a sound on API 23+. After a confirmation, the system's write-settings
	 * screen opens for this package, and onActivityResult continues with the storage step using
	 * the pending values stored here.
	 */
	private void requestWriteSettings(final int requestCode, final int selectedItem) {
		pendingRequestCode = requestCode;
		pendingItemIndex = selectedItem;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app so the settings screen opens on its
						// own write-settings toggle.
						intent.setData(Uri.parse("package:com.gallavo.ringtones.acdc.back.in.black.offline"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	private void setRingtoneOfType(int selectedItem, int ringtoneType) {
		// Each failure shows a long toast naming its reason, checked in this order: storage not
		// mounted, no playlist, invalid index or null item, live stream, no telephony for a call
		// ringtone. The actual write happens in SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(selectedItem)) {
					item = playlist.getItem(selectedItem);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if ((isTelephonyAvailable()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						// The service receives the item, the playlist's asset folder and the
						// RingtoneManager type. For example, a notification request on a device
						// with PHONE_TYPE_NONE still reaches this point, while a ringtone request
						// shows the wifi message instead.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request codes 1 to 3 serve as permission request codes and as pending markers in
	 * pendingRequestCode. 50 is the activity request code for the write-settings screen. -1 in the
	 * pending fields means nothing is waiting.
	 */
	private static final int REQUEST_RINGTONE_SET = 1;
	private static final int REQUEST_NOTIFICATION_SET = 2;
	private static final int REQUEST_ALARM_SET = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored; the permission is checked again with canWriteSettings after the
		// settings screen returns. If granted and a request is pending, the storage step runs
		// next.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestStorageThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_SET:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// An empty grantResults array means the request was cancelled. In any case both
				// pending fields are reset after the switch, including for codes passed to super.
				setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_SET:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_SET:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// A single Toast is reused and retargeted with setText, so quick repeated mode taps
			// update one message instead of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Joins title and non-empty album, artist and year. For example, title "Song", no album,
	 * artist "Band", year "1980" gives "Song (Band, 1980)". A web link appends a space and the
	 * URI; a missing title falls back to the URI alone. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				nowPlayingText = title;

				boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
				boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
				boolean hasYear = ((item.year != null) && (item.year.length() > 0));

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += item.album;
						if (hasArtist) {
							nowPlayingText += ", " + item.artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + item.year;
						}
					} else if (hasArtist) {
						nowPlayingText += item.artist;
						if (hasYear) {
							nowPlayingText += ", " + item.year;
						}
					} else if (hasYear) {
						nowPlayingText += item.year;
					}
					nowPlayingText += ")";
				}

				if (item.isWebLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += ' ';
					}
					nowPlayingText += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private Dialog createConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
		// BUTTON_NEGATIVE. The cancel listener covers back presses and taps outside the dialog.
		return builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

		Dialog dialog = createConfirmDialog(message, clickListener, cancelListener);
		dialog.show();
	}

	/**
	 * Ids for the activity's managed showDialog and removeDialog calls; trackInfoView is inflated
	 * in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GET_INFO_DIALOG_ID = 3;
	private View trackInfoView;

	/**
	 * A null URL never counts as new; otherwise a URL is new unless it equals lastBadStatsUrl.
	 */
	private boolean isNewStatsUrl(String url) {
		return ((url != null) && (!url.equals(lastBadStatsUrl)));
	}

	/**
	 * May be called off the main thread, so the work is posted to handler. The fetch state is
	 * cleared at once so a new request can start. The posted code removes the progress dialog,
	 * fills the fields, and shows the info dialog with artist, album and year blank, so those
	 * sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final LiveStats stats) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
				    removeDialog(GET_INFO_DIALOG_ID);
					// LiveStats.empty() is compared by reference. Either that marker or null gives
					// just the item title and no stats block.
					if ((stats == LiveStats.empty()) || (stats == null)) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");

						// A non-empty song title is added below a blank line, so the dialog shows
						// the item title, an empty line, then the song.
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator +
								stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines: online or offline (any non-zero streamStatus counts
						// as online), current and unique listeners, peak, max, and bitrate.
						trackInfoShoutcast =
							((stats.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) +
								lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners) +
								lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info always opens scrolled to the top; only a recreated dialog restores
					// a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

				}
			});
		}

	}

	/**
	 * When the menu is not yet built, the request is deferred through startProgressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		// Cleared even without a menu item, so a deferred spinner request does not reappear after
		// the work it was waiting for has ended.
		startProgressWhenReady = false;
	}

	/**
	 * True only with a bound cache service, a non-empty URL, and an existing file at the service's
	 * path. It touches the file system, which is why CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean isCachedFileAvailable(String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0) &&
				new File(cacheService.getPath(url)).exists();
	}

	// Bring the loaded playlist in line with the one the service is playing
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Callers assign playlist = loadedPlaylist first, so matches(playlist) compares against
		// the loaded list. A service playing an unrelated playlist makes the method return early
		// and keeps its own playlist. With no service playlist at all, the loaded one is simply
		// handed over.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.debugLog();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSame(loadedPlaylist)) {
						return;
					}

					// Sync the currently selected item
					int loadedItemIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually playing; otherwise the current item is located in the loaded
					// list.
					if ((loadedItemIndex == -1) || !(AudioItem.areSame(servicePlaylist.getItem(loadedItemIndex),
							audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Try to find item by object first, then by URL if not found
							loadedItemIndex = loadedPlaylist.indexOf(currentItem);
							// Falls back to a URI match. For example, if the service is on index 3
							// but actually playing the item at index 5 of the loaded list, the
							// loaded list's current index becomes 5. With no match it stays -1 and
							// the index is left unchanged.
							if (loadedItemIndex == -1) {
								loadedItemIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							loadedItemIndex = -1;
						}
					}

					// Update the saved playlist
					if (loadedPlaylist.isValidIndex(loadedItemIndex)) {
						loadedPlaylist.setCurrentIndex(loadedItemIndex);
					}
				}
				// The loaded list takes over the service's player state so rows and buttons
				// reflect what is actually happening.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}

    /**
     * Handles the manager's broadcasts between onStart and onStop. LOADED and EXPANDED install the
     * new playlist, NOT_LOADED triggers expansion, and ERROR can end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;
			if (("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))) {
				// Worked out before playlist is replaced: true when the service has no playlist or
				// holds one same as the old local list, so the service can be moved onto the new
				// object afterwards.
				boolean isCurrentPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSame(playlist))));
				// Stored preferences override whatever modes the loaded file carried, so the
				// user's last choice wins.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio313810_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Call to refresh views and update seek bar
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Loaded playlists are written back to file; the EXPANDED path skips this
					// because expandPlaylist already asked the manager to save after expanding.
					savePlaylistToFile();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
                    // A paused track of this playlist has no progress updates, so the blinking
                    // time starts again after the reload.
                    if ((audioService != null) && (isPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
				}
			} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist could not be loaded, expand it
				expandPlaylist();
			} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSame(playlist))));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio313810_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Call to refresh views
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner is hidden even when no playlist came back, so a failed expansion
				// does not leave it running.
				hideRefreshAction();
			} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING has
				// an effect, hiding the refresh spinner.
				String statusCode = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
            }
        }
    }

	/**
	 * Background pass that brings cache entries in line with network and playback state. Its
	 * activity field must be set before execute, since doInBackground reads through it. The result
	 * is a Boolean saying whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio313810 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean connected = NetworkUtils.isConnected();
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// For a playlist the service is not playing, currentItem is AudioItem.empty();
					// together with isCurrentPlaylist being false, the current-item branches below
					// stay off.
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The loop checks isCancelled on every item so cancel(true) from onStop ends
                    // it promptly.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded entry is marked incomplete unless the device is
								// online and the file exists. For example, offline (connected
								// false) marks it incomplete even if the file is on disk.
								if (cacheItem.downloaded && !(connected && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setComplete(url, false);
									changed = true;
								}
								// Check cache service status vs. autoDownload and net status
								CacheItem.CacheState cacheState = cacheItem.state;
								// On wifi, a QUEUED entry gets its download started, provided the
								// item is cacheable and not a live stream.
								if (wifiConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
									// If wifi available and download is queued check it is downloading
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.startDownload(item.uri, false, false);
										}
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
											(cacheState == CacheItem.CacheState.STREAMING)) &&
										(!isCurrentPlaylist || !isCurrentItem)) {
									// PLAYING or STREAMING left on an entry that is no longer the
									// current track of this playlist is reset to STOPPED.
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's cache state mirrors the service: STREAMING or
							// PLAYING while audio runs, depending on isStreaming, and PAUSED when
							// paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
                    // Without a service only the downloaded-file check applies; playback states
                    // are not touched.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded &&
									!(connected && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setComplete(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onStop cancels the task, so a result arriving afterwards is dropped instead of
			// refreshing rows of a stopped screen.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Only ever cancelled in onStop and set back to null there.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Ignores every broadcast unless the service holds this playlist, so events from another
	 * screen's playback never change this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.STATE_CHANGED".equals(action)) {
					String stateName =
							intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.STATE");
					intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
					switch(AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows Pause and a steady 0:00 with the ticker stopped; the title
					// comes from the service because the new track's text is already known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Show ticker
						if ((progressTicker != null) && (timeCurrentView != null)) {
							progressTicker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					// The seek bar is looked up again if onStop cleared it. A stopped player shows
					// Play and 0:00, and the title is blanked unless it already reads the no_track
					// text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						// Show ticker
						if ((progressTicker != null) && (timeCurrentView != null)) {
							progressTicker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						// Show ticker
						if ((progressTicker != null) && (timeCurrentView != null)) {
							progressTicker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused stops progress updates, so the blinking ticker signals the paused
					// position instead.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressTicker != null) {
							progressTicker.start();
						}
						break;
					default:
						break;
					}
					// Every state change refreshes all rows so per-row play indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra counts as 0 and resets the bar and label
						// to the start.
						int seekPosition = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormat.format(seekPosition));
					}
				} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track string. While the service is stopped, any
					// other text is blanked unless the title already reads no_track, which matches
					// the Stopped handling.
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
						if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
								(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.ERROR".equals(action)) {
					// A service error message replaces the title; a missing message leaves the
					// title unchanged.
					String message = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

	/**
	 * Each receiver is non-null only between onStart and onStop; null means not registered, which
	 * prevents double registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/*
	 * Context Menu stuff
	 */
	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
	/**
	 * Used as menu group ids; the item id of each entry carries the row index, which
	 * onContextItemSelected reads back.
	 */
	private static final int CONTEXT_MENU_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ID_ALARM = 3;
	private static final int CONTEXT_MENU_ID_SHARE = 4;

	private static final int CONTEXT_MENU_ID_PLAY = 14;
	private static final int CONTEXT_MENU_ID_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_ID_SEEK_TO_ZERO = 18;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;

	private static final int CONTEXT_MENU_ID_DOWNLOAD_TO_CACHE = 12;
	private static final int CONTEXT_MENU_ID_DOWNLOADANDPLAY_TO_CACHE = 11;
	private static final int CONTEXT_MENU_ID_DELETE_FROM_CACHE = 19;
	private static final int CONTEXT_MENU_ID_GROUP_DELETE_FROM_CACHE = 13;

	// Click on a list item
    @Override
    public void onTrackClick(int selectedItem) {
        // Negative positions are ignored; any other row starts playback through playTrackAt.
        if (selectedItem >= 0) {
			playTrackAt(selectedItem);
		}
    }

    // Long click on a list item
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int selectedItem) {
		// Only valid rows get a menu. A null item still gets the generic title and sound entries,
		// but no track info entry. The ringtone entry also needs telephony.
		if ((playlist != null) && (playlist.isValidIndex(selectedItem))) {
			AudioItem item = playlist.getItem(selectedItem);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_ID_TRACK_INFO, selectedItem, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isTelephonyAvailable()) {
				menu.add(CONTEXT_MENU_ID_RINGTONE, selectedItem, ContextMenu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(CONTEXT_MENU_ID_NOTIFICATION, selectedItem, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(CONTEXT_MENU_ID_ALARM, selectedItem, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(CONTEXT_MENU_ID_SHARE, selectedItem, ContextMenu.NONE,
						R.string.audio_context_menu_share);
			}
		}
    }

	/**
	 * Item id -1 carries no row and goes to super. Otherwise the group id picks the action and the
	 * item id is the row index. Handled groups return true, and unknown groups also go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedItem = item.getItemId();
		if (selectedItem == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case CONTEXT_MENU_ID_RINGTONE:
			// Setting a sound is a chain: the write-settings permission on API 23+ if missing,
			// then storage permission, then setRingtoneOfType. Each step resumes from the pending
			// fields.
			if (showRingtoneMenu) {
				if (canWriteSettings()) {
					requestStorageThenSet(REQUEST_RINGTONE_SET, selectedItem);
				} else {
					requestWriteSettings(REQUEST_RINGTONE_SET, selectedItem);
				}
			}
			break;
		case CONTEXT_MENU_ID_NOTIFICATION:
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					requestStorageThenSet(REQUEST_NOTIFICATION_SET, selectedItem);
				} else {
					requestWriteSettings(REQUEST_NOTIFICATION_SET, selectedItem);
				}
			}
			break;
		case CONTEXT_MENU_ID_ALARM:
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					requestStorageThenSet(REQUEST_ALARM_SET, selectedItem);
				} else {
					requestWriteSettings(REQUEST_ALARM_SET, selectedItem);
				}
			}
			break;
		case CONTEXT_MENU_ID_SHARE:
			if (showShareMenu) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItem);
					if (audioItem != null) {
						// Shares the row's text built by buildNowPlayingText through an
						// ACTION_SEND chooser.
						String nowPlaying = buildNowPlayingText(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case CONTEXT_MENU_ID_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Showing the progress dialog is what starts the fetch: onPrepareDialog reads
					// gettingTrackInfo and picks the task.
					gettingTrackInfo = audioItem;
					showDialog(GET_INFO_DIALOG_ID);
				}
			}
			break;
		case CONTEXT_MENU_ID_DOWNLOADANDPLAY_TO_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				// Downloading applies only to cacheable, non-live items. A bound cache service
				// starts it directly with auto-play on; otherwise a DOWNLOAD intent with AUTOPLAY
				// true starts the service.
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case CONTEXT_MENU_ID_DOWNLOAD_TO_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, false);
						// This break leaves the whole switch, so the intent fallback below runs
						// only when the cache service is not bound.
						break;
					}
					Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
		case CONTEXT_MENU_ID_GROUP_DELETE_FROM_CACHE:
			// Needs a bound cache service; the item's pending or running download is cancelled by
			// URI.
			if ((playlist != null) && (cacheService != null)) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case CONTEXT_MENU_ID_PLAY:
			playTrackAt(selectedItem);
			break;
		case CONTEXT_MENU_ID_PLAY_NOW:
			playTrackAt(selectedItem);
			break;
		case CONTEXT_MENU_ID_PAUSE:
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; other rows are ignored.
			if ((audioService != null) && (playlist != null) &&
					playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_MENU_ID_STOP:
			if ((audioService != null) && (playlist != null) &&
					playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_MENU_ID_SEEK_TO_ZERO:
			if ((audioService != null) && (playlist != null)) {
				boolean changed;
				// For the current track the player seeks to 0 and the cached progress is reset.
				// For any other row only the cached progress is reset, which needs a bound cache
				// service. Rows refresh only when something changed.
				if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(selectedItem), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(selectedItem), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_MENU_ID_DELETE_FROM_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(selectedItem);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteFile(audioItem.uri);
						break;
					}
					Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio313810_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores saved dialog and refresh state, then gets the
		// playlist: loaded or expanded by the manager, built directly, or taken over from a
		// manager that is already busy.
		super.onCreate(savedInstanceState);

		// Set the title bar label
		setToolbarTitle(R.string.Audio313810_activity_title);

		// Create music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady later looks up as music_controls.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is used without a null check here and throughout, so the audio_main layout
		// must contain the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the value as unresolved; it is only resolved once per instance.
		if (defaultColor == -1) {
			defaultColor = AppInfo.getSourceId(this);
		}

		// Check if there is track info to restore, which skips the playlist age check
		boolean hasTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open dialog counts as track info; either one makes the load
			// below ask for max age 0 instead of one day.
			hasTrackInfo = (gettingTrackInfo != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once so the screen does not flash empty before the
			// service reports.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasTrackInfo = false;
		}
		autoPlayPending = false;

		// Load the playlist unless the manager already has it
		if (!Audio313810_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is idle, so this activity decides how the playlist is obtained: through
			// a load from file for expandable playlists, otherwise built directly from the
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio313810_track_types,
					R.array.Audio313810_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// With track info being restored, max age is 0; otherwise a saved file up to
				// 86400000 ms (one day) old is requested. How the manager treats 0 is up to it.
				loadPlaylist((!showingTrackInfo && !hasTrackInfo) ? 86400000L : 0L);
			} else {
			    // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio313810/playlist_792606_671848_313810";
                expander = expander.fromResources(this, R.array.Audio313810_track_files, R.array.Audio313810_track_titles,
                        R.array.Audio313810_track_descriptions, R.array.Audio313810_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
                // Built and shown synchronously; no manager broadcast follows for this path.
                playlist = expander.build();
                refreshPlaylistView();
			}
		} else {
			// A busy manager already holds the playlist it is working on, so it is taken and shown
			// now; the final version arrives with the manager's broadcast.
			playlist = Audio313810_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistView();
			// Only a fresh start recomputes these; on recreation the values restored from the
			// bundle are kept.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this, R.array.Audio313810_track_types,
						R.array.Audio313810_track_files);
				playlistExpandable = needRefresh;
			}
			if (Audio313810_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume control to media streams
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
        AdBanner.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// -1 selects the colors from the toolbar theme; a later swatch from onToolbarSwatchReady
		// can replace them.
		applyColorTheme(-1);
    }

	@Override
	protected void onStart() {
        super.onStart();

		// playerType is read from preferences on every start, replacing its STREAM default.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			// BIND_AUTO_CREATE creates the service if needed. The bind is requested once until
			// onStop clears both flags, and seek bar updates begin in onServiceConnected.
			serviceBindRequested = true;

			// Start audio player service and connect for seek bar updates
			Intent service = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Binding the cache service calls setItem on connect, which points it at this screen's
		// cache file.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create broadcast receivers and register them
		if (audioReceiver == null) {
			// Listens for state, now-playing text, position, track and error broadcasts from the
			// audio service.
			IntentFilter intentFilter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Registered for the set-ringtone service's success and error broadcasts.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Covers all five manager broadcasts; without it a LOAD or EXPAND started in onCreate
		// would never update the list.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313810.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually runs before the bind completes, leaving the bar disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
  	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is under way; onPause resets it.
		configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved on every pause so a later refreshPlaylistView can scroll
		// back.
		savePlaylistState();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist, the manager's last status decides: EXPANDED
		// expands again, SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdBanner.reset();

            PlaylistStatus status = Audio313810_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload from file
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes every key onCreate reads back. The dialog's scroll offset is captured only while
	 * track info is showing and its scroll view exists; otherwise the previous offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		if (gettingTrackInfo != null) {
			savedState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedState.putString("LastBad7Html", lastBadStatsUrl);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
        super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, which avoids
		// two writes to the same file.
		if (playlistExpandable && !(Audio313810_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is needed even when the bind was only requested, since the connection is
		// registered at bindService time, not at onServiceConnected.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again, and the first seek bar
		// update refreshes the title.
		trackTitleView = null;
		seekBar = null;

		// A spinner for work that may finish while stopped would otherwise stay expanded after
		// returning.
		hideRefreshAction();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch task is cancelled so its callback cannot reach a destroyed activity;
		// audioService is dropped because it was never cleared on disconnect.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	public void onBackPressed(){
        super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	private int displayRotation = -1;

	/**
	 * A swatch of -1 means none was found, and the controls keep their background. The theme value
	 * is then passed on to applyColorTheme, where -1 selects the toolbar theme's colors and any
	 * other value is used directly as the active color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int theme) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(theme);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Works out activeColor from the swatch or the toolbar theme, and inactiveColor from the
	 * theme. For example, with no toolbar_theme attribute (0) and swatchRgb -1, activeColor stays
	 * as it was and inactiveColor equals it.
	 */
	private void applyColorTheme(int swatchRgb) {
		// Update control colors
		if (swatchRgb == -1) {
			// Get any custom color defined for Toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
			}
		} else {
			activeColor = swatchRgb;
		}
		// inactiveColor starts equal to activeColor, so without a toolbar theme both indicators
		// are tinted the same.
		inactiveColor = activeColor;
		// Get any custom color defined for Toolbar theme
		int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int baseTheme = ThemeUtils.resolveThemeStyle(this, toolbarTheme);
			inactiveColor = ThemeUtils.getInactiveColor(baseTheme, activeColor);
		}

		// Transport buttons and time and title labels get the active color. The shuffle and repeat
		// indicators get the inactive one until updateShuffleIcon or updateRepeatIcon retints them
		// for the current mode.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Music playlist shuffle & repeat indicators
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			// Handle button clicks
			int id = view.getId();
			// Play hands this playlist to the service and starts the current index, or 0 when
			// there is no playlist. This switches the service over even if it was playing another
			// screen's list.
			if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int selectedItem = 0;
                    if (playlist != null) {
                        selectedItem = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.TRACK_INDEX", selectedItem);
                    intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i_p = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i_p);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist. Otherwise only
                // the local selection moves and rows refresh to highlight it, with nothing played.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Set the index selection and tell the adapter to highlight that row
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Set the index selection and tell the adapter to highlight that row
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored value also
                // switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, and back to OFF, each step with its
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the sub-item that matches the stored shuffle mode each time the menu opens, so
		// taps on the indicator buttons are reflected here.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem subItem = submenu.findItem((sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Starts at repeat_mode_off so a value not covered by the switch still checks an
                // item.
                int subItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an always-visible toolbar action with its own icon; otherwise
		// it is removed from the menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that can be refreshed; a spinner request
		// made before this point is replayed now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        // The base activity's three-argument version finishes the menu with the inflater and
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

	    switch (item.getItemId()) {
	    case R.id.share: {
	    	String nowPlaying = "";
	    	// With a ready service, the shared text is its now-playing title unless it reads
	    	// no_track, plus the URI for a web link. Otherwise it is built from the playlist's
	    	// current item, and as a last fallback from the app name.
	    	if ((audioService != null) && (audioService.isReady())) {
	    		String title = audioService.getNowPlayingText();
	    		if ((title != null) && (title.length() > 0) &&
	    				!(title.equals(getString(R.string.no_track)))) {

	    			nowPlaying = getString(R.string.listening_to, title);
	    		}
	    		AudioItem currentItem = audioService.getCurrentItem();
	    		if ((currentItem != null) && (currentItem.isWebLink())) {
	    			if (nowPlaying.length() > 0) {
	    				nowPlaying += ' ';
	    			}
	    			nowPlaying += currentItem.uri;
	    		}
	    	} else {
	    		if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
	    			nowPlaying = buildNowPlayingText(playlist.getCurrentItem()); // Use saved default selection
	    		}
	    	}
	    	if (nowPlaying.length() == 0) {
	    		nowPlaying = getString(R.string.listening_to,
						AppInfo.getAppName(this, defaultColor));
	    	}
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	        startActivity(sendIntent);
	        handled = true;
	    	break;
	    }
	    // Saves the list position first so the rebuilt list can scroll back to the same row.
	    case R.id.refresh: {
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		}
		case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // Repeat items need a playlist to count as handled. The shuffle items never set handled,
        // so super.onOptionsItemSelected also receives them.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Scrolls to the current track, or reports there is none when the index is -1.
        case R.id.goto_current_track:
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }

	    if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

	    return handled;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
				// Each section (artist, album, year, stats, description) shows its heading,
				// divider line and text only when its value is non-empty, and hides all three
				// otherwise. An empty title shows the track_has_no_title text.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View textHeading, textLine;
                textHeading = trackInfoView.findViewById(R.id.artist_heading);
                textLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.GONE);
                    }

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.GONE);
                    }

					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.GONE);
                    }

					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.GONE);
                    }

					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.VISIBLE);
                    }

					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out; an
							// immediate scrollTo would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }

                    if (textLine!= null) {
                        textLine.setVisibility(View.GONE);
                    }

					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
                }
			}
		} else if (id == GET_INFO_DIALOG_ID) {
			// Preparing the progress dialog starts the fetch. Live streams use LiveStatsTask,
			// unless the URL equals lastBadStatsUrl, in which case the basic info is shown at
			// once. Assets use AssetInfoTask on an asset file descriptor. Anything else uses
			// RemoteInfoTask. A missing item posts the error runnable.
			final AudioItem gettingItem = gettingTrackInfo;
			if (gettingItem != null) {
				if (gettingItem.type.isLiveStream()) {
					// Fetch info for live stream
					if (isNewStatsUrl(gettingItem.uri)) {
						gettingTrackInfo = gettingItem;
						LiveStatsTask streamTask = new LiveStatsTask(new Audio313810_TrackLoadListener(this, gettingItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{gettingItem.uri});
					} else {
						// Show basic info without fetching again
						showTrackInfo(gettingItem, LiveStats.empty());
					}
				} else {
					gettingTrackInfo = gettingItem;
					DetailsListener callback = new Audio313810_TrackInfoCallback(this, gettingItem);
					if (gettingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String path = gettingItem.uri;
							// A non-empty asset folder is prefixed to the URI; for example, folder
							// "tracks" and URI "a.mp3" give "tracks/a.mp3".
							if ((playlist.assetFolder != null) && !"".equals(playlist.assetFolder)) {
								path = playlist.assetFolder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// An asset that cannot be opened clears the fetch state and posts the
							// item runnable so the dialog can still be dismissed with what is
							// known.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio313810_TrackInfoRunnable(this, gettingItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{gettingItem.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Audio313810_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

	    switch(id) {
	    case TRACK_INFO_DIALOG_ID:

	    	AlertDialog.Builder builder;

			// The info view is inflated once per dialog instance and kept in trackInfoView for
			// onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			dialog = builder
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// Both OK and cancel clear showingTrackInfo so the dialog is not treated
						// as open when state is saved.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
	    	break;
	    case GET_INFO_DIALOG_ID:
            // An indeterminate progress dialog shows while the fetch runs; showTrackInfo removes
            // it when results arrive.
            ProgressDialog progDialog = new ProgressDialog(this);
            dialog = progDialog;
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
			progDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the task and removes the dialog so the next request
							// builds a new one. With no task running, the cancel only dismisses
							// it.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(GET_INFO_DIALOG_ID);
							}
						}
					});
	    	break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
	    }

        return dialog;
    }

	/**
	 * Defaults to STREAM and is replaced from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
}
