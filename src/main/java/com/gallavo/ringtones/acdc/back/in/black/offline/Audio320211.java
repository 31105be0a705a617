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
import android.content.res.Resources;
import android.graphics.Color;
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
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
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
 * Acts as the click listener for the player buttons and as the adapter's track click and context
 * menu listener, so every row and control reports back here.
 */
public class Audio320211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * These three codes name the pending action and also serve as the runtime permission request
     * codes; onRequestPermissionsResult switches on them to pick the matching RingtoneManager
     * type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending sound change.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Group ids for context menu items. onContextItemSelected switches on the group id, while the
     * item id carries the track index. onCreateTrackContextMenu adds items from groups 6, 1, 2, 3
     * and 4; the remaining groups are handled whenever an item with that group id is selected.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_CACHE = 11;
    private static final int CONTEXT_GROUP_QUEUE = 12;
    private static final int CONTEXT_GROUP_REMOVE = 13;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Ids for the legacy managed dialogs: onCreateDialog builds each one, and onPrepareDialog
     * fills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_INFO_ID = 3;

    /**
     * Named preferences file holding the shuffle and repeat modes. The list scroll index, player
     * state and current index go to the activity's own getPreferences store instead.
     */
    private static final String AUDIO_PREFS_NAME = "com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * The key is "currentTrack", but savePlaylistPosition stores the playlist's current index
     * under it.
     */
    private static final String PREF_PLAY_LATER_INDEX = "currentTrack";
    private static final String PREF_USER_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_USER_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Share requests send plain text through ACTION_SEND, with the text placed in EXTRA_TEXT.
     */
    private static final String SHARE_ACTION = Intent.ACTION_SEND;
    private static final String SHARE_MIME_TYPE = "text/plain";
    private static final String SHARE_KEY = Intent.EXTRA_TEXT;

    /**
     * The first name is handed to the playlist manager for load, save and expand requests; the
     * second is handed to the cache service when it connects.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio320211_playlist.json";
    private static final String CACHE_JSON_FILENAME = "Audio320211_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    private static boolean initialized = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * audioService is set by the playlist connection and cleared in onDestroy. Each receiver field
     * is null while that receiver is unregistered, which lets onStart and onStop test it before
     * registering or unregistering.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback text
     * passes it to AppInfo.getAppName.
     */
    int sourceId = -1;
    /**
     * Together with pendingTrackIndex this remembers a sound change that is waiting on a
     * permission. Both are -1 when nothing is pending, and every exit path resets the two
     * together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Instance State
    private View trackInfoView;
    /**
     * The track info fields are filled by showTrackInfo or by the track info callbacks, read by
     * onPrepareDialog, and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before DIALOG_GETTING_INFO_ID is shown,
     * read by onPrepareDialog to start the fetch, and cleared when results arrive or the fetch is
     * cancelled. It is also saved in the instance state.
     */
    AudioItem pendingTrack;
    /**
     * The background task fetching details. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose stats fetch failed. isNewStatsUrl skips refetching only this
     * one URL. It is volatile so a write from the stats callback is seen on other threads.
     */
    volatile String lastBadStatsUrl;
    /**
     * The last text given to setTrackTitle; it is saved in the instance state and re-applied on
     * recreation.
     */
    private String statusText;
    /**
     * True when the playlist comes from the playlist manager. It makes onStop save the playlist to
     * file and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList call plays track 0. onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a retained configuration object, and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * Records that a refresh spin was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spin once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so each new message replaces the text of the current one instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * True between the cache service connecting and either onStop unbinding it or the connection
     * dropping.
     */
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private Audio320211.CacheSyncTask cacheSyncTask;
    /**
     * The toolbar background colour saved by onToolbarSwatchReady and applied to the player bar.
     */
    private int toolbarColor;
    /**
     * These ARGB colours are defaults that applyToolbarColors overwrites: the accent is used for
     * the main controls, the tint for the shuffle and repeat indicators.
     */
    private int toolbarAccent = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * Cache service connection. It takes the service object from the binder and tells it which
     * cache data file to use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service to return a ServiceBinder; any other binder type would
            // throw ClassCastException here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setItem(CACHE_JSON_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A dropped connection clears the bound flag, so the next onStart binds again.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionCallback cacheLoader;
    private AudioCacheService cacheService;

    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStop unbinds when either flag is set, so a bind that is still in
     * progress is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on every blinker tick to alternate the visibility of the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * A Handler made with no arguments posts to the thread that constructs the activity, the main
     * thread, so runnables posted from background callbacks can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Audio service connection. On connect it brings the UI up to date and reconciles the
     * activity's playlist with the one held by the service.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is assigned, because bindSeekBar reads duration, position
            // and state from the service.
            bindSeekBar();
            // A service that is already paused when the screen connects starts the blinking time
            // display, matching the Paused broadcast handling.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty list that isSame as ours, the service's
            // object is adopted so its current index and state drive the UI. If the service has no
            // list, ours is pushed to it. A non-empty but different service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    //Load the service's playlist.
                    if (playlist.isSame(sp)) {
                        // After this the activity and the service share one Playlist object, so
                        // later changes to either field affect both.
                        playlist = sp;
                        audioService.errorCount = 0;
                        // The handover resets the service's error count and turns its auto-play
                        // flag off.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    //Load our playlist into the service.
                    audioService.setPlaylist(playlist);
                    // Same reset as the adopt branch, applied after our list is pushed into an
                    // empty service.
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                //If the playlist was refreshed, play an item.
                if (refreshPending) {
                    // A refresh requested before the service was connected is carried out here,
                    // starting the first track.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The icons are redrawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each tick shows the label when blinkOn is true and hides it otherwise, then flips the flag;
     * starting from false, the first tick hides the label. The blinker is started on Paused and
     * stopped on Preparing, Playing and Stopped.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // A null view is possible after onStop or before the time label has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Copies the service position into the seek bar and time label, then reposts itself 1000 ms
     * later only while the service is playing, so the loop ends on its own when playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means none is available; the label then shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Posting through the seek bar ties the callback to that view's message queue;
                    // after onStop nulls seekBar, the next tick does nothing and does not repost.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records the action and track, then takes one of three paths. Permission already granted: the
     * sound is set immediately and the pending state cleared. Denied and a rationale is due: a
     * confirm dialog explains why, and OK asks again. Denied with no rationale: the permission is
     * requested directly, and onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermissionThenSet(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked on every call, so a revoked grant is caught before
        // each attempt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code is the pending action type, so the result reaches
                            // the matching case in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Request permission to write to shared storage.
                                ActivityCompat.requestPermissions(Audio320211.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            // Cancel, and any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                //Show dialog explaining why we need write permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The request code is the action type; the track index waits in pendingTrackIndex
                // for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Unknown permission types fall through without doing anything, but the pending state
            // below is still cleared.
            switch (permissionType) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here prevents a later permission result or settings return from repeating
            // the change.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; the second triggers an expand.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.action.LOAD", null, this, Audio320211_PlaylistManager.class);
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // onCreate passes 86400000 ms (24 × 60 × 60 × 1000, one day) or 0, and onRestart passes
        // one day.
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes a details fetch for streams. The work is posted to the handler because callers may
     * run off the main thread. It builds the dialog fields and then shows the info dialog, whose
     * contents onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final LiveStats liveStats) {
        // The task and pending item are cleared before posting, so a cancel that arrives
        // afterwards has nothing to cancel.
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // removeDialog closes the progress dialog and discards it, so the next fetch
                    // gets a freshly created one.
                    removeDialog(DIALOG_GETTING_INFO_ID);

                    // Stats are compared by reference with LiveStats.empty(); stats given as that
                    // object are treated like null, giving the plain title and an empty stream
                    // section.
                    if (liveStats != null && liveStats != LiveStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (liveStats.getSongTitle().length() > 0) {
                            // With title "Radio" and song "Tune", the result is "Radio", two line
                            // separators, then "Tune"; an empty song title leaves just "Radio".
                            trackInfoTitle = item.title + newLine + newLine + liveStats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate. Each of the first four ends
                        // in a line separator and the last does not.
                        trackInfoShoutcast = ((liveStats.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, liveStats.currentListeners, liveStats.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, liveStats.peakListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, liveStats.maxListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, liveStats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Blank artist, album and year make onPrepareDialog hide those three rows for
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the view only
                    // when it is true.
                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; any other mode
     * resets the drawable and uses the dimmer tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            Resources resources;
            // Switching on a null mode would throw NullPointerException, so callers must pass a
            // real mode.
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    resources = getResources();
                    shuffle.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode in four places in order: our playlist, the service's playlist, the
     * icon and the saved preference. A non-empty cue is then shown as a toast. Our list is updated
     * first so the order comparison below sees its new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String cue) {
        //Update our playlist.
        if (playlist != null) {
            // Setting SEQUENTIAL only changes the flag here; no reordering of either list happens
            // in this method.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling our list now means a service that shares this object already sees the
                // new order.
                playlist.shuffle();
            }
        }
        // sp stays null while the service is not connected, and then only local state is changed.
        Playlist sp = null;
        //If service is connected...
        if (audioService != null) {
            //Load the service's playlist.
            sp = audioService.getPlaylist();
        }
        //If service has a playlist...
        if (sp != null) {
            //Update the service's playlist.
            sp.shuffleMode = mode;
            //If we have shuffled the playlist...
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when we have no list, or when its order
                // differs from ours. When both fields hold one object that was just shuffled
                // above, the orders match and it is not shuffled a second time.
                boolean shuffle = false;
                if (playlist != null) {
                    if (!sp.hasSameOrder(playlist)) {
                        shuffle = true;
                    }
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    //Shuffle the service's playlist.
                    sp.shuffle();
                }
            }
        }
        // The icon shows the requested mode even when neither playlist exists.
        updateShuffleIcon(mode);
        //Save this setting.
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_USER_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode, which reads this preference
                // first, returns the new mode straight away.
                editor.commit();
            }
        }
        //If a cue was specified...
        if (cue != null && cue.length() > 0) {
            //Show a toast with the specified message.
            showToast(cue);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in the accent colour, ALL_TRACKS the plain repeat
     * drawable in the accent colour, and OFF or an unknown mode the plain drawable in the dimmer
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeat_icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat_icon != null) {
            Resources resources = getResources();
            switch (mode) {
                case ONE_TRACK:
                    repeat_icon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_icon.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
                // The theme primary colour filter is replaced on the next line, so the accent tint
                // is what stays on screen.
                case ALL_TRACKS:
                    repeat_icon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_icon.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    repeat_icon.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeat_icon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode is a simple field on both sides, so unlike shuffle there is no reordering or
     * order comparison; the service is set first, then the local list, the icon, the preference
     * and the cue.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String cue) {
        //Update the repeat mode in the service (if connected) and in the playlist.
        if (audioService != null) {
            // The service stores the mode itself, whether or not it currently holds our playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        //Save this setting.
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_USER_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        //If a cue was specified...
        if (cue != null && cue.length() > 0) {
            //Show a toast with the specified message.
            showToast(cue);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller reports activity
     * and the service is playing our own playlist, so another playlist's playback shows play here.
     */
    private void updatePlayPauseVisibility(boolean active) {
        boolean serviceActive = active;
        // A true flag is downgraded when the service holds a different playlist.
        if (serviceActive) {
            serviceActive = isServicePlayingPlaylist();
        }
        // The buttons are looked up lazily and cached, so this works before onCreate has stored
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for any non-null URL except the remembered failed one. For example, with
     * lastBadStatsUrl "a", the URL "b" returns true, "a" returns false, and null returns false.
     */
    private boolean isNewStatsUrl(String url) {
        boolean newStatsUrl = false;
        // equals on the non-null URL is safe even while lastBadStatsUrl is null, which makes every
        // non-null URL new.
        if (url != null && !url.equals(lastBadStatsUrl)) {
            //Not on bad list. Return true.
            newStatsUrl = true;
        }
        return newStatsUrl;
    }

    /**
     * Records the action, then offers to open the system write-settings screen. The result comes
     * back through onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION, which re-checks the
     * permission and continues with the storage check.
     */
    private void requestWriteSettingsPermission(int actionType, int trackIndex) {
        pendingPermissionType = actionType;
        pendingTrackIndex = trackIndex;
        // OK opens the settings screen; Cancel or any other button drops the pending request.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Launch settings activity
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI points the settings screen at this application's own
                        // toggle.
                        intent.setData(Uri.parse("package:com.gallavo.ringtones.acdc.back.in.black.offline"));
                        // startActivityForResult is needed so onActivityResult is called when the
                        // user comes back from settings.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Back or an outside tap drops the pending request, the same as Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        // The pending fields stay set while the dialog is open, and the listeners decide whether
        // they survive.
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    //Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service with no playlist simply receives
        // the new one. Otherwise the service's current track is found in the new list and copied
        // across, together with the player state, before the list is handed over and the error
        // count reset.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                // debugLog runs before any of the checks, including on the early-return path.
                Playlist.debugLog();
                // When the service list matches our current playlist, the index search is skipped
                // and only the player state is copied.
                if (!sp.matches(playlist)) {
                    // A service list that is neither ours nor the same as the new one belongs to
                    // another playlist, so nothing is handed over.
                    if (!sp.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it points at the item the service
                    // reports as current.
                    int index = sp.getCurrentIndex();
                    // For example, if the service index is 3 but its current item is the track now
                    // at position 5 of the new list, the lookup below gives 5.
                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Lookup is by item first, then by URI when the item is not found;
                            // both return -1 on a miss.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // The URI fallback finds a track whose entry was rebuilt as a new
                                // object during loading or expanding.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's state, so the adapter and the play and pause
                // controls reflect the actual playback.
                newPlaylist.playerState = audioService.getState();
            }
            // The handover happens even when the service had no list, which starts the service on
            // the loaded playlist.
            audioService.setPlaylist(newPlaylist);
            // Resetting the error count gives the replacement list a fresh error budget.
            audioService.errorCount = 0;
        }
    }

    /**
     * Shows a short toast for non-empty messages. Null or empty text is ignored, and the single
     * cached Toast is reused so quick repeats replace each other.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text once and filled in on every call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses an accent and an inactive tint and applies them to the player controls. White means
     * no usable colour was given, so the toolbar theme's active colour is used instead when the
     * attribute resolves.
     */
    private void applyToolbarColors(final int accentColor) {
        // onCreate passes Color.WHITE, so until a swatch arrives the controls take their colours
        // from the theme.
        if (accentColor == Color.WHITE) {
            // A theme id of 0 means the attribute is missing, and the previous accent is kept.
            final int themeResId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarAccent = ThemeUtils.getActiveColor(ThemeUtils.resolveThemeStyle(this, themeResId));
            }
        } else {
            // Any non-white colour is used as the accent directly.
            toolbarAccent = accentColor;
        }
        //For icons.
        toolbarTint = toolbarAccent;
        // The theme is resolved again here because the accent branch above resolves it only for
        // white.
        final int themeResId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            final int idx = ThemeUtils.resolveThemeStyle(this, themeResId);
            // Without a toolbar theme the tint equals the accent; with one, the theme derives a
            // separate inactive colour from the accent.
            toolbarTint = ThemeUtils.getInactiveColor(idx, toolbarAccent);
        }
        // Play, pause, previous, next, title and both time labels get the accent, while shuffle
        // and repeat get the inactive tint; updateShuffleIcon and updateRepeatIcon later re-tint
        // those two by mode.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        final TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarAccent);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarAccent);
        }
        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(toolbarAccent, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(toolbarAccent);
        }
    }

    /**
     * Checks preconditions in order and starts SetRingtoneService with the chosen track. Each
     * failure shows a long toast: storage not mounted, no playlist, no item at the index, a live
     * stream, or a ringtone on a device without telephony.
     */
    private void setRingtoneForType(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        // The mounted state is checked first, so every other failure path assumes storage is
        // available.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index gives a null item and the "could not get item" toast
                // instead of an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams have no file to use, so all three sound types are refused for
                    // them.
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasCellularNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's asset folder and the type,
                        // and reports back with RINGTONE_SET or ERROR broadcasts.
                        service.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        service.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for an unknown type, so only the three RingtoneManager
            // constants may reach here.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The same lazy lookup is used for the current-time label, which is also the view the blinker
     * toggles.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays the track at an index. It makes that track current, pushes our playlist into the
     * service, and starts the service with a play request for that index. The service is then
     * bound if it is not bound yet, or the seek bar refreshed if it is.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local index is updated even when nothing can be played, so the list still marks
            // the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // recyclerView is set in onCreate before any path reaches here; the adapter supplies the
        // item only to check that the index exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        // Without a connected service the call only moves the current index; no start intent is
        // sent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            // The action and class come from the connected service, so the request goes to the
            // same service component.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            //Override starting playlist position.
            intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.TRACK_INDEX", trackIndex);
            // TRACK_INDEX overrides the playlist's own current position for this start.
            startService(intent);
            // Clearing the cached title view makes the next bindSeekBar replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // startService above keeps the service running; binding here lets this screen read its
            // state when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Stores the text so onSaveInstanceState can save it, then shows it if the title view exists.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        // The view is re-found whenever the field is null, which happens after onStop and after
        // playTrackAt.
        if (trackTitleView == null) {
            //Set track title.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" argument to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320211_activity_title);
    }

    /**
     * On return from the write-settings screen the result code is ignored and the permission
     * re-checked directly. If it was granted and a request is pending, the storage check continues
     * it; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                //If permission was granted...
                if (canWriteSettings()) {
                    // Both values must be set; a track index of 0 is valid, so only -1 means
                    // missing.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        //Proceed with setting sound, after checking for storage permission.
                        checkStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // A refusal drops the request, so the user has to choose the menu item again.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The superclass sees every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches player button clicks by view id. Play, pause and stop go straight to the service.
     * Previous and next go to the service only when it is playing our list; otherwise they move
     * the local selection without playing.
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                //Make sure the service has been given the playlist.
                audioService.setPlaylist(playlist);
                // A retried play starts with no errors counted against the list.
                audioService.errorCount = 0;
                // Play needs a connected service; before connection, a tap does nothing.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                //Start playing at the playlist's current track index.
                intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                // A fixed player type of 0 is sent with every play request from this button.
                intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
                // The start index is the playlist's current index, or 0 when there is no playlist.
                startService(intent);
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent whether or not the service is playing our list.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isServicePlayingPlaylist also checks that audioService is non-null, so the
            // dereference inside is guarded.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without our list in the service, previous only moves the current index, and the
                // list is redrawn to show the new selection.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // With neither a service list nor a local playlist, an error toast is shown.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist the advance came from the user.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            //If shuffle is off...
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                //Turn it on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else //If shuffle is on...
            {
                //Turn it off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    //Switch to repeating the current track.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    //Switch to repeating all tracks.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    //Switch repeating off.
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles per-track context menu choices. The item id carries the track index set by
     * onCreateTrackContextMenu, and the group id picks the action. Every recognised group reports
     * the event as consumed, even when its action is disabled or cannot run, so only unknown
     * groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays false for an index of -1 and for unknown groups, so the superclass gets a chance
        // to handle those.
        boolean used = false;
        //The menu item's id holds the track index.
        int index = item.getItemId();
        //If the index is valid...
        if (index != -1) {
            // The group id selects the action; the index has already been taken from the item id.
            int groupId = item.getGroupId();
            //Perform the requested task on the selected item.
            switch (groupId) {
                // All three sound groups follow the same route: with write-settings permission go
                // on to the storage check, without it ask for it first. Each carries its own
                // action code.
                case CONTEXT_GROUP_RINGTONE:
                    // A disabled flag swallows the choice without doing anything.
                    if (ringtoneMenuEnabled) {
                        //If user has granted write settings permission...
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_RINGTONE, index);
                        } else //If user has not yet granted permission.
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    used = true;
                    break;
                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        //If user has granted write settings permission...
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else //If user has not yet granted permission.
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    used = true;
                    break;
                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        //If user has granted write settings permission...
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        } else //If user has not yet granted permission.
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    used = true;
                    break;
                case CONTEXT_GROUP_SHARE:
                    // Share builds the text from the chosen item; if the text comes back empty it
                    // announces the app name instead. No intent is sent when there is no item or
                    // no playlist.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // buildNowPlayingText wraps the item's details in the listening_to
                                // string.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    //Build text message telling user what they're listening to.
                                    String message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                                    text = message;
                                }
                                intent = new Intent(SHARE_ACTION);
                                intent.setType(SHARE_MIME_TYPE);
                                intent.putExtra(SHARE_KEY, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    used = true;
                    break;
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // for that dialog starts the actual fetch.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before the dialog is shown, because
                            // onPrepareDialog reads it during showDialog.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_INFO_ID);
                        }
                    }
                    used = true;
                    break;
                // Play-now and play both go through playTrackAt, which starts the service if
                // needed.
                case CONTEXT_GROUP_PLAY_NOW:
                    //Make it play now, and start the service if it's not playing already.
                    playTrackAt(index);
                    used = true;
                    break;
                case CONTEXT_GROUP_PLAY:
                    playTrackAt(index);
                    used = true;
                    break;
                // Pause and stop act only when the service holds our playlist and the chosen row
                // is its current track; otherwise the choice is swallowed.
                case CONTEXT_GROUP_PAUSE:
                    //If the service is playing our list and this is the current item...
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // The error count and auto-play flag are reset before the pause request is
                        // sent.
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    used = true;
                    break;
                case CONTEXT_GROUP_STOP:
                    //If the service is playing our list and this is the current item...
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    used = true;
                    break;
                // Rewind on the current track seeks the service to 0 and also resets the saved
                // cache progress. On any other track only the cache progress is reset, which needs
                // the cache service to be bound. The list is redrawn only when something changed.
                case CONTEXT_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        // Records whether a reset was made, so an unconnected cache service does
                        // not trigger a pointless redraw.
                        boolean changed;
                        //If the service is playing our list and this is the current item...
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            // seekTo(0) restarts the playing track from its beginning.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // The cached progress for this URI is reset as well, so a later
                                // resume starts from 0.
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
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
                    used = true;
                    break;
                // Cache downloads an item with autoplay on; Queue below uses autoplay off. Both
                // skip live streams and items that are not cacheable. A bound cache service is
                // called directly; otherwise a DOWNLOAD intent starts the service.
                case CONTEXT_GROUP_CACHE:
                    if (playlist != null) {
                        //Get selected item.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Arguments: the URI, clearAll false, and autoplay true.
                            if (cacheService != null) {
                                //Pass clearAll = false, autoplay = true.
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                //Pass autoplay = true.
                                Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // The intent route carries only the URI and the autoplay flag; the
                                // application context is used so the request does not depend on
                                // this activity.
                                intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    used = true;
                    break;
                case CONTEXT_GROUP_QUEUE:
                    if (playlist != null) {
                        //Get selected item.
                        AudioItem audioItem = playlist.getItem(index);
                        // Queue applies the same eligibility checks as Cache and differs only in
                        // passing autoplay false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                //Pass clearAll = false, autoplay = false.
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                //Pass autoplay = false.
                                Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    used = true;
                    break;
                case CONTEXT_GROUP_REMOVE:
                    // Cancelling a download needs the bound cache service; with no bound service
                    // the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    used = true;
                    break;
                // Delete reaches the cache service either directly or through a DELETE intent, so
                // it works before the cache connection exists.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    used = true;
                    break;
                default:
                    break;
            }
        }
        // Only unrecognised choices reach the superclass.
        if (!used) {
            used = super.onContextItemSelected(item);
        }
        return used;
    }

    /**
     * Inflates the player bar, wires the controls and list, and restores saved state. It then
     * picks a playlist source. If the playlist manager is already loading, its current list is
     * used. If the playlist is expandable, a file load is requested and the result arrives by
     * broadcast. Otherwise the list is built from resources at once. Finally it sets the volume
     * stream, loads the ad, reads the rotation and applies the default colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar title is set right after the superclass has set up the layout.
        setToolbarTitle(R.string.Audio320211_activity_title);
        //Add the player stub.
        ViewStub playerView = (ViewStub) findViewById(R.id.music_controls);
        // A missing stub leaves the screen without player controls; every later lookup of those
        // views tolerates null.
        if (playerView != null) {
            final int playerLayoutId = R.layout.music_controls;
            playerView.setLayoutResource(playerLayoutId);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            playerView.setInflatedId(View.NO_ID);
            View v = playerView.inflate();
            // If inflation returns null, the stub is hidden so no empty space is left.
            if (v == null) {
                playerView.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached by an earlier lookup, so they are only searched for
        // when missing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            //Callback when user presses play.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        //Make list performance optimal.
        recyclerView.setHasFixedSize(true);
        //use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because scrolling and savePlaylistPosition use it
        // directly.
        recyclerView.setLayoutManager(layoutManager);
        // The source id is looked up only once per instance.
        if (sourceId == -1) {
            sourceId = AppInfo.getSourceId(this);
        }
        boolean showingInfo = false;
        // savedInstanceState is null on a first launch; all restored values keep their defaults
        // then.
        if (savedInstanceState != null) {
            boolean showing = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            showingTrackInfo = showing;
            // Restoring the failed stats URL keeps a retried fetch from hitting the same URL again
            // after rotation.
            lastBadStatsUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A fetch in progress counts as showing info, which changes the max age used for the
            // load below.
            showingInfo = pendingTrack != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // A missing scroll offset restores as 0, the top.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title is shown again only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ACTION_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        // Any refresh request from before recreation is dropped.
        refreshPending = false;
        // An active load in the manager means another instance already started one; its list is
        // reused instead of starting a second load.
        boolean loaderUsed = Audio320211_PlaylistManager.isLoading(this);
        if (!loaderUsed) {
            // Expandable is decided from the resource arrays of track types and files.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320211_track_types, R.array.Audio320211_track_files);
            //We have some downloads to read in.
            if (playlistExpandable) {
                // Dynamic playlists get the Refresh menu item.
                needRefreshAction = true;
                //Read in within a day.
                long maxAge = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
                // The playlist field stays unset here; PlaylistManagerReceiver fills it when the
                // LOADED broadcast arrives.
                loadPlaylist(maxAge);
            } else {
                //Load the playlist.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The same asset path is used by expandPlaylist.
                playlistBuilder.path = "Audio320211/playlist_792606_671848_320211";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio320211_track_files, R.array.Audio320211_track_titles, R.array.Audio320211_track_descriptions, R.array.Audio320211_track_types);
                // Shuffle and repeat come from the saved preferences, so a rebuilt list keeps the
                // user's modes.
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                // A built list is shown at once; no service broadcast is involved for fixed
                // playlists.
                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager's current list may still be partial; the broadcast sent when loading
            // finishes replaces it.
            playlist = Audio320211_PlaylistManager.getCurrentPlaylist();
            refreshTrackList();
            // On a recreation the saved state already restored these two flags, so they are
            // recomputed only on a first launch.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320211_track_types, R.array.Audio320211_track_files);
            }
            //If the playlist is being expanded, update refresh icon.
            if (Audio320211_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the refresh spinner, deferred until the menu
                // exists if necessary.
                startRefreshSpin();
            }
        }
        //Set the volume controls to control media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //Show ad if present.
        final LinearLayout shell = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into the content ad layout.
        AdBanner.load(this, shell);
        //Get screen rotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }
        // White asks applyToolbarColors for theme colours until onToolbarSwatchReady supplies a
        // real swatch.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Creates the managed dialogs. The framework calls this once per id and calls onPrepareDialog
     * before each showing, so content is filled there, not here. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        boolean handled = true;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field for onPrepareDialog and onSaveInstanceState
                // to read.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later onSaveInstanceState does
                // not restore a closed dialog.
                dialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_INFO_ID:
                // An indeterminate progress dialog is shown while details are fetched.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task, drops the pending item and discards
                        // the dialog so a fresh one is made next time. With no task running, the
                        // cancel does nothing more.
                        if (infoTask != null) {
                            // cancel(true) may interrupt the task's thread.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_INFO_ID);
                        }
                    }
                };
                pd.setOnCancelListener(listener);
                dialog = pd;
                break;
            default:
                handled = false;
                break;
        }
        // Ids not handled above are passed to the superclass.
        if (!handled) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then either pins Share as an always-visible action with its icon
     * or removes it. Refresh is kept only for dynamic playlists, and a spin requested earlier is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        //Only turn on Share if user wants it.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // Share is shown as an action with its icon only when sharing is enabled.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            //Remove Share option.
            menu.removeItem(R.id.share);
        }
        //If we are getting a dynamic playlist...
        if (needRefreshAction) {
            //Turn on Refresh option.
            refreshMenuItem = menu.findItem(R.id.refresh);
            //Reapply refresh button status.
            if (startProgressWhenReady) {
                // This replays a spin requested while refreshMenuItem was still null.
                startRefreshSpin();
            }
        }
        //Otherwise...
        else {
            // A null refreshMenuItem makes startRefreshSpin defer again instead of touching a
            // removed item.
            refreshMenuItem = null;
            //Remove Refresh option.
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass variant gets the inflater and menu along with a false
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running details task and drops the service reference. Unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //If a background thread is running...
        if (infoTask != null) {
            //Stop the thread.
            infoTask.cancel(true);
            infoTask = null;
        }
        // The pending item is dropped, so a later callback finds nothing to resume.
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Handles options menu items by id, and lets the superclass handle anything not marked as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        //Take appropriate action based on button clicked.
        final int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // Jumps the list to the current track, or shows a toast when no track is current.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshTrackList can restore it
            // afterwards.
            savePlaylistPosition();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            //If user chose Repeat None...
            if (playlist != null) {
                // The repeat items are marked handled only when a playlist exists.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            //If user chose Repeat Single...
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            //If user chose Repeat All...
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share text is built from three sources in turn: the service's now-playing text plus
            // a web link when the service is ready, then the locally selected item, then the app
            // name.
            String text = "";
            // isReady gates reading the service, so text and item reflect a loaded track.
            if (audioService != null && audioService.isReady()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not announced as a track.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    //Add announcement of current track.
                    String message = getString(R.string.listening_to, trackTitle);
                    text = message;
                }
                AudioItem item2 = audioService.getCurrentItem();
                //If the current item's URL should be shared...
                if (item2 != null && item2.isWebLink()) {
                    // The space is added only when announcement text already exists.
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else {
                //Send whatever is now selected.
                if (playlist != null) {
                    // With no current index the text stays empty and falls through to the app-name
                    // message.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = buildNowPlayingText(item2);
                    }
                }
            }
            //If we still have nothing...
            if (text.length() == 0) {
                //Build text message telling user what they're listening to.
                String message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
                text = message;
            }
            // The intent is sent with no chooser, as a plain ACTION_SEND.
            Intent intent = new Intent(SHARE_ACTION);
            intent.setType(SHARE_MIME_TYPE);
            intent.putExtra(SHARE_KEY, text);
            startActivity(intent);
            handled = true;
        }
        // Items not marked handled, including the shuffle items, also reach the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position and playback position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //Save our playlist position.
        savePlaylistPosition();
        // The retained flag only lasts until the next pause.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The superclass prepares first; each id is then filled below.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The view is filled only when the dialog is meant to be shown and has been
                // created; otherwise it keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    //Populate data into the dialog, ready for it to be shown.
                    //title
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the no-title placeholder.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    //artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Artist, album, year, stream and description each have a heading, a divider
                    // line and a text; the three are shown together when the value is non-empty
                    // and all set to GONE otherwise.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        //Show the view.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //Hide the view.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    //album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        //Show the view.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //Hide the view.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    //year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        //Show the view.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //Hide the view.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    //shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        //Show the view.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //Hide the view.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    //description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the description section also restores the saved scroll offset.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        //Show the view.
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll view is looked up only when there is description text to
                            // show.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final Runnable runnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                // The scroll is posted so it runs after layout; scrolling before
                                // the content is measured would be limited to a zero height.
                                scrollView.post(runnable);
                            }
                        }
                    } else {
                        //Hide the view.
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the details fetch for pendingTrack, choosing a stream stats task, an asset
            // metadata task or a remote task. With no pending item an error runnable is posted
            // instead.
            case DIALOG_GETTING_INFO_ID: {
                // A local copy keeps the listener and runnables on this item even if the field is
                // changed later.
                final AudioItem currentItem = pendingTrack;
                if (currentItem != null) {
                    //If this is a stream...
                    if (currentItem.type.isLiveStream()) {
                        //See if we should update the metadata.
                        if (isNewStatsUrl(currentItem.uri)) {
                            // Reassigning the field keeps it set while the task runs, so
                            // onSaveInstanceState can save it.
                            pendingTrack = currentItem;
                            // The listener receives the stream stats; a URL that fails is recorded
                            // in lastBadStatsUrl.
                            final LiveStatsListener listener = new Audio320211_TrackLoadListener(this, currentItem);
                            LiveStatsTask task = new LiveStatsTask(listener);
                            infoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        } else {
                            // A stream URL that failed before is skipped, and the dialog shows the
                            // plain title with no stream section.
                            showTrackInfo(currentItem, LiveStats.empty());
                        }
                    } else {
                        // Non-stream items go to the details listener, which fills the info fields
                        // when the task finishes.
                        pendingTrack = currentItem;
                        //Define what we'll do when we get the track info.
                        final DetailsListener listener = new Audio320211_TrackInfoCallback(this, currentItem);
                        //If the current item is an asset file...
                        if (currentItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            // Opening the asset can fail, so the task is started inside the try
                            // block.
                            try {
                                //Get path of current item.
                                String path = currentItem.uri;
                                //Add asset subfolder path if any.
                                String assetItemFolder = playlist.assetFolder;
                                // A non-empty asset folder is prefixed; for example, folder
                                // "songs" and uri "a.mp3" give "songs/a.mp3".
                                if (assetItemFolder != null && !"".equals(assetItemFolder)) {
                                    path = assetItemFolder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example when it is missing.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task and pending item are cleared and the
                                // fallback runnable is posted, so the progress dialog is still
                                // dismissed.
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio320211_TrackInfoRunnable(this, currentItem));
                                }
                            }
                        }
                        //Otherwise the item is remote.
                        else {
                            // Items that are neither streams nor assets are fetched from their
                            // URI.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // A null pending item, for example after the fetch was cancelled, posts the
                    // error runnable.
                    if (handler != null) {
                        handler.post(new Audio320211_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Keep shuffle and repeat item states current.
        //Shuffle
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu parentSubMenu = mode.getSubMenu();
            if (parentSubMenu != null) {
                // Any mode other than SEQUENTIAL ticks the on entry.
                int index = -1;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                //If shuffle is off...
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    index = R.id.shuffle_mode_off;
                } else //If shuffle is on...
                {
                    index = R.id.shuffle_mode_on;
                }
                // A submenu missing an expected id is skipped quietly.
                MenuItem subMenu = parentSubMenu.findItem(index);
                if (subMenu != null) {
                    subMenu.setChecked(true);
                }
            }
        }
        //Repeat
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu parentSubMenu = mode.getSubMenu();
            if (parentSubMenu != null) {
                int index = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;
                    default:
                        index = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenu = parentSubMenu.findItem(index);
                if (subMenu != null) {
                    subMenu.setChecked(true);
                }
            }
        }
        // The superclass result decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. On a grant, the sound type chosen by the request code
     * is set for pendingTrackIndex. The pending state is cleared afterwards in every case, whether
     * granted, denied or unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // An empty result array, which is possible when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing after the switch means a denied request must be started again from the menu.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen returns from the background with a dynamic playlist, the ad is reset and the
     * playlist re-synced from the manager's status. EXPANDED re-runs the expansion and SAVED
     * reloads the file, accepting one no older than a day. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        // The superclass handles the restart first.
        super.onRestart();
        //If the playlist is dynamic...
        if (playlistExpandable) {
            // The ad state is reset only for dynamic playlists.
            AdBanner.reset();
            //Find out the status of the task.
            final PlaylistStatus status = Audio320211_PlaylistManager.getStatus(this);
            //If the playlist was already expanded...
            if (status == PlaylistStatus.EXPANDED) {
                //Expand it again.
                expandPlaylist();
            }
            //Otherwise, if the playlist was already saved...
            else if (status == PlaylistStatus.SAVED) {
                //Load it again, from a file less than 1 day old.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException. The playlist, service and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // The same named preferences file holds both modes.
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // The default name keeps valueOf from seeing null on a first run.
            String modeName = prefs.getString(PREF_USER_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        // mode is still null only when no preferences object was returned.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The shuffle counterpart follows the same order: the saved preference with a SEQUENTIAL
     * default, then the playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(PREF_USER_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a retained object is being handed over; the superclass supplies the object
     * itself.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and fetch state, the failed stats URL, the toolbar and refresh flags and
     * the title text, so onCreate can rebuild the screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass saves first; the keys below are added on top.
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only during a fetch, and its presence makes onCreate treat
        // info as showing.
        if (pendingTrack != null) {
            //Save track we're getting info on.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        // The remembered failed URL is saved even when it is null.
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadStatsUrl);
        //Save whether we're showing track info.
        savedInstanceState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
        //If showing, save scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live view only while the dialog is showing;
            // otherwise no offset is saved and 0 is restored.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                //Get scroll position.
                trackInfoScrollY = scrollView.getScrollY();
                // The current offset is copied to the field as well, so onPrepareDialog uses it if
                // the dialog is prepared again.
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        // The refresh and expandable flags are saved so a recreated screen keeps the same menu and
        // reload behaviour.
        savedInstanceState.putBoolean(START_PROGRESS_ACTION_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio and cache services, registers the three receivers, and refreshes the seek
     * bar. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from PodcastPreferences every time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        //If we aren't bound to the service...
        if (!serviceBound && !bindRequested) {
            // The flag is set before binding so a second onStart, or playTrackAt, does not bind
            // twice while the connection is pending.
            bindRequested = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent svc = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
            bindService(svc, playlistServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound only when not already connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered only when newly created, so onStart never registers it
            // twice.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The ringtone receiver listens for the service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The playlist receiver gets loaded, not-loaded, saved, expanded and error broadcasts from
        // the manager.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Called before the service is connected, this only disables the seek bar; the connection
        // callback calls it again.
        bindSeekBar();
    }

    /**
     * Saves a dynamic playlist unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the three receivers, drops cached views and stops the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        // The superclass stops first; the screen's own resources are released after it.
        super.onStop();
        //If necessary...
        if (playlistExpandable && !Audio320211_PlaylistManager.isSaving(this)) {
            //Save the playlist to disk.
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that was requested but not yet connected is still released, because bindService
        // already registered it.
        if (serviceBound || bindRequested) {
            // Unbinding does not stop a started service, so playback started with startService
            // continues.
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound only when the connection had been made.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and nulled, so the next onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next title and seek bar calls look them up again; a
        // null seekBar also ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        // The spinner stops, and any deferred spin request is forgotten.
        stopRefreshSpin();
    }

    /**
     * Reports whether this app may change system settings. Before API 23 this is granted at
     * install and the method returns true; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // SDK_INT 23 is the first level where Settings.System.canWrite exists.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives the toolbar's swatch. A non-white background also colours the player bar, and the
     * primary text colour becomes the accent; white text falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int primaryText) {
        // A white background is ignored, and the player bar keeps its layout colour.
        if (background != Color.WHITE) {
            //Save background color.
            toolbarColor = background;
            //Set the bottom bar the same color.
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The controls are recoloured for every swatch, even when the background was ignored.
        applyToolbarColors(primaryText);
    }

    /**
     * True only when the service is connected, we have a playlist, and isSame reports that the
     * service holds the same list; most controls route to the service only then.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Returns true unless the telephony service reports PHONE_TYPE_NONE; a null telephony manager
     * also counts as having a radio.
     */
    private boolean hasCellularNetwork() {
        boolean res = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only an explicit PHONE_TYPE_NONE disables the ringtone entry and the ringtone action.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            res = false;
        }
        return res;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts a playlist expansion in the manager service and shows the spinner. A fresh builder
     * list is published as the manager's current playlist before the EXPAND intent is sent. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
     * spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320211_PlaylistManager.class);
        // The builder uses the same path and mode settings as the fixed build in onCreate, without
        // the resource arrays, which are sent as ids below.
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio320211/playlist_792606_671848_320211";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        // The list is published before startService so the EXPAND request has it to work on.
        Audio320211_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The service receives the resource array ids for files, titles, descriptions and track
        // types, plus the file name to write.
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320211_track_files);
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320211_track_titles);
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320211_track_descriptions);
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320211_track_types);
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // Asks the manager to save the expanded list to the playlist file as well.
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts right away, or is deferred if the menu does not exist yet.
        startRefreshSpin();
    }

    /**
     * Shows the current playlist in the list and restores the last saved scroll position. A
     * pending refresh then plays track 0 when the service is stopped, or paused on a different
     * list.
     */
    private void refreshTrackList() {
        // Before onCreate sets up the list, nothing happens.
        if (recyclerView != null) {
            //Set list contents.
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as its click and context
                // menu listener and with the row layout; later calls only swap the list.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320211));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            //Scroll to previous index.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // The scroll index comes from the activity's own preferences, written by
            // savePlaylistPosition, with 0 as the default.
            if (prefs != null) {
                final int defIndex = 0;
                // An index beyond the list's end is handed to scrollToPosition as stored.
                final int prevIndex = prefs.getInt(PREF_LIST_INDEX, defIndex);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(prevIndex);
                }
            }
            //If the playlist has been refreshed...
            if (refreshPending && playlist != null && audioService != null) {
                // The comparison is taken before any playback change.
                boolean same = playlist.isSame(audioService.getPlaylist());
                // A service playing something else is not interrupted; a paused service is taken
                // over only when it holds a different list.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    //Play first track.
                    playTrackAt(0);
                }
                // The pending refresh is cleared whether or not a track was started.
                refreshPending = false;
            }
        }
    }

    /**
     * Plays the tapped row; negative indexes, as a recycled or detached row may report, are
     * ignored.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * Builds the per-track context menu for a valid index. Each entry's item id is the track
     * index, which onContextItemSelected reads back, and its group id names the action.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Invalid indexes or a missing playlist give an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the item exists; without it the generic
                // title is used.
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is shown only on devices with telephony, matching the check in
            // setRingtoneForType.
            if (ringtoneMenuEnabled && hasCellularNetwork()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts the refresh spinner by expanding the item's action view. Without the item, the flag
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        // refreshMenuItem is null before the menu is built and for fixed playlists.
        if (refreshMenuItem != null) {
            //start the spin.
            refreshMenuItem.expandActionView();
            // The deferred flag is cleared once the spin has started.
            startProgressWhenReady = false;
        } else {
            //Start spinning once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and drops any deferred request, so a later menu
     * build does not start a spin.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            //stop the spin.
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the list's first fully visible row, the playlist's player state and its current index
     * into the activity's preferences; refreshTrackList reads the row back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            //Get the index of the first visible item.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example an empty list or no fully visible row, is saved as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            //Save this as the new index.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        // The player state is stored by enum name.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        // This is the playlist's current index, saved under the "currentTrack"
                        // key.
                        editor.putInt(PREF_PLAY_LATER_INDEX, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is stored before the activity can
                    // be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Re-finds the seek bar and syncs it with the service. It is enabled only while the service
     * plays our list: max and position come from the service, the title is set if not yet shown,
     * the progress loop runs while playing, and the play and pause buttons are updated. Otherwise
     * it is disabled.
     */
    private void bindSeekBar() {
        // The seek bar is looked up fresh on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            //If service is valid...
            if (audioService != null && isServicePlayingPlaylist()) {
                // Dragging is allowed only for our own playlist.
                seekBar.setEnabled(true);
                //If a track is loaded...
                if (audioService.isReady()) {
                    // Duration sets the bar's range, so seek positions and the progress loop share
                    // its units.
                    seekBar.setMax(audioService.getDuration());
                    //Set track title.
                    if (trackTitleView == null) {
                        // The title is replaced only when the view is not cached, that is after
                        // onStop or playTrackAt; otherwise any text already shown is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    //Update status to blank or the current position, as appropriate.
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 resets the bar to 0 and the label to "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total.
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop is started only while playing, and it stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it holds our list, and the time label
                // follows the drag either way; changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    //Regular progress change.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        //If user is dragging...
                        if (fromUser && audioService != null) {
                            // The check is repeated on each drag step, because the service's
                            // playlist can change while the bar is enabled.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The label shows the dragged position at once, before any broadcast
                            // arrives.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                //Initialize the play / pause buttons.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // The bar is disabled while the service is missing or playing another list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes our playlist to the manager and asks it to save to the playlist file; the SAVED
     * broadcast that follows is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.action.SAVE", null, this, Audio320211_PlaylistManager.class);
        intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // The list is published before the SAVE request is started, so the save has it.
        Audio320211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the share text for an item. It is the title, followed by the album, artist and year
     * that exist in parentheses, then the URI for web links, all wrapped in the listening_to
     * string. For example, title "Song", album "Live" and artist "Band" give "Song (Live, Band)".
     * With no title the URI or an empty string is used.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        // A null item gives empty text, which is still wrapped in the listening_to string.
        if (item != null) {
            nowPlaying = item.title;
            // Details are added only when the title is non-empty.
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parentheses are added only when at least one detail exists.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    // Order is album, then artist, then year; each after the first is preceded by
                    // ", ".
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // A web link adds a space and the URI; for "Song" and uri "u" this gives "Song u".
                if (item.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the URI becomes the whole text, or an empty string when there is
                // none.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        // The result is always run through the listening_to string, even when empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist. Downloaded
     * entries whose files are missing are marked incomplete, queued downloads start on Wi-Fi, and
     * playing or streaming states are moved onto the service's current track. It returns a Boolean
     * telling onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list view this pass uses.
         */
        Audio320211 host;

        /**
         * Runs on a worker thread and reads the host's fields and services directly.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            //If we have files to check against and a cache service to perform jobs...
            if (host.playlist != null && host.cacheService != null) {
                // A cache that is not allowed makes every downloaded entry count as missing below.
                boolean cacheOn = CachePolicy.isAllowed();
                // Queued downloads are started only while Wi-Fi is connected.
                boolean cacheQueuedItemsOn = NetworkUtils.isWifiConnected();
                //If our service is connected...
                if (host.audioService != null) {
                    //Is the service playing our playlist?
                    final boolean ourPlaylist = host.playlist.isSame(host.audioService.getPlaylist());
                    //Get current item or if ours is not playing, no item.
                    final AudioItem currentItem = ourPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    // The count is taken once, so entries added during the pass are not visited.
                    final int count = host.playlist.size();
                    updated = false;
                    // isCancelled is checked every iteration, so a cancel from onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            // When the service plays another list, items are compared with
                            // AudioItem.empty() instead of a real current item.
                            boolean current = item.isSameAs(currentItem);
                            //If the cache knows this track...
                            if (host.cacheService.contains(trackUrl)) {
                                // Entries the cache does not know are left alone.
                                CacheItem cachedItem = host.cacheService.getItem(trackUrl);
                                //If we downloaded this, check that the file is still there.
                                if (cachedItem.downloaded && !(cacheOn && host.cacheService != null && trackUrl != null && trackUrl.length() > 0 && new File(host.cacheService.getPath(trackUrl)).exists())) {
                                    host.cacheService.setComplete(trackUrl, false);
                                    //Flag that we should update the list.
                                    updated = true;
                                }
                                // The state is read from the entry fetched before any changes made
                                // above.
                                CacheItem.CacheState state = cachedItem.state;
                                // QUEUED entries start downloading on Wi-Fi, using the same
                                // eligibility rules as the Queue menu action.
                                if (cacheQueuedItemsOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        //Pass clearAll = false, autoplay = false.
                                        host.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ourPlaylist || !current)) {
                                    // Any entry still shown as playing or streaming that is not
                                    // the service's current track of our list is set to STOPPED.
                                    host.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (ourPlaylist && current) {
                                // Playing takes precedence over paused; a stopped service leaves
                                // the current entry's state unchanged.
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        host.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    //Go through every track that we downloaded.
                    final int count = host.playlist.size();
                    // Without a service connection only the missing-file check runs.
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            // The condition matches the missing-file check in the service branch,
                            // with contains and downloaded tested in the same expression.
                            if (host.cacheService.contains(trackUrl) && host.cacheService.getItem(trackUrl).downloaded
                                    && !(cacheOn && host.cacheService != null && trackUrl != null && trackUrl.length() > 0 && new File(host.cacheService.getPath(trackUrl)).exists())) {
                                host.cacheService.setComplete(trackUrl, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playlist or cache service there is nothing to reconcile.
                updated = false;
            }
            //Return whether we should update the lists.
            return updated;
        }

        /**
         * A cancelled pass leaves the list as it is.
         */
        @Override
        protected final void onCancelled() {
        }

        //Runs on main thread.
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every branch, so the cast and unboxing hold.
            Boolean updateList = (Boolean) result;
            //If we did not get canceled and things have changed...
            if (!isCancelled() && updateList && host.recyclerView != null) {
                // The redraw is skipped when the pass was cancelled, nothing changed, or the list
                // view is gone.
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action names which of the two broadcasts arrived.
            String action = intent.getAction();
            if (!"com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED install the manager's list
     * with the saved modes, merge it into the service and refresh the list and icons; LOADED also
     * saves it and resyncs the seek bar. NOT_LOADED starts an expansion, SAVED is ignored, and an
     * ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which branch runs.
            String action = intent.getAction();
            // LOADED means the file read succeeded and the manager holds the list.
            final boolean playlistLoaded = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (playlistLoaded) {
                // Computed before playlist is replaced, so it records whether the service had no
                // list or held the previous one; only then is the new list pushed directly below.
                boolean isServiceSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's shared slot rather than from the
                // broadcast.
                final Playlist loadedPlaylist = Audio320211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes override whatever the file stored.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge copies the service's current track and state into the new list
                    // before the adapter shows it.
                    mergeServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing the list back refreshes the saved file with the applied modes.
                    savePlaylistToFile();
                    // The direct push runs after the merge, so the service ends up with the merged
                    // list.
                    if (isServiceSame) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // The seek bar is resynced because the service may now hold our list; if it is
                    // paused, the time display blinks.
                    bindSeekBar();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                // No usable saved file means the list has to be built by expanding.
                final boolean playlistNotLoaded = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
                if (playlistNotLoaded) {
                    //Need to expand playlist.
                    expandPlaylist();
                } else {
                    // EXPANDED follows the same install steps as LOADED, except that it neither
                    // saves here nor resyncs the seek bar; the expansion already asked for a save.
                    final boolean playlistExpanded = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
                    if (playlistExpanded) {
                        // Taken before the list is replaced, for the same reason as in the LOADED
                        // branch.
                        boolean isServiceSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        final Playlist loadedPlaylist = Audio320211_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            mergeServicePlaylist(playlist);
                            refreshTrackList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                            if (isServiceSame) {
                                audioService.setPlaylist(playlist);
                                audioService.errorCount = 0;
                            }
                        }
                        // The spinner stops even when the manager has no list.
                        stopRefreshSpin();
                    } else {
                        // SAVED needs no UI change.
                        final boolean playlistSaved = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
                        if (!playlistSaved) {
                            // Only the ERROR_EXPANDING status changes the UI; other error statuses
                            // are ignored.
                            final boolean error = "com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager.broadcast.ERROR".equals(action);
                            if (error) {
                                String statusName = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS");
                                if (statusName != null) {
                                    // valueOf throws IllegalArgumentException if the status extra
                                    // names no PlaylistStatus constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            stopRefreshSpin();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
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

    /**
     * Updates the player controls from the audio service's broadcasts, but only while the service
     * is playing our playlist. State changes switch the buttons, the blinker and the position;
     * position and text broadcasts update the bar and title; errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string picks the handler below.
            String action = intent.getAction();
            //If the service is playing our playlist...
            if (isServicePlayingPlaylist()) {
                // Broadcasts about other playlists are dropped by the check above, so this screen
                // does not mirror unrelated playback.
                final boolean stateChanged = "com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.STATE_CHANGED".equals(action);
                if (stateChanged) {
                    // The broadcast must carry a STATE extra naming a PlayerState constant;
                    // valueOf throws on a missing or unknown name.
                    String stateName = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.STATE");
                    intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
                    final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            // Paused shows the play button and starts the blinking time.
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Preparing shows the new title and the pause button, stops the blinking
                        // with the time visible, and resets the position to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // The pause button appears while preparing, before sound starts.
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing rebinds the seek bar, which sets the range and starts the
                        // progress loop for the new track.
                        case Playing:
                            // bindSeekBar runs before the buttons update, and it also updates them
                            // itself.
                            bindSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets the position, shows play and stops the blinking. The
                        // title is cleared unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Comparing with the placeholder keeps "no track" visible instead of
                            // blanking it.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Position broadcasts move the bar and label, defaulting to 0 when the extra
                    // is missing.
                    final boolean positionChanged = "com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.POSITION_CHANGED".equals(action);
                    if (positionChanged) {
                        if (seekBar != null) {
                            // The position uses the same units as the seek bar's max, the
                            // service's duration.
                            final int position = intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    } else {
                        // A now-playing text change sets the title. Empty text shows the no_track
                        // placeholder, and text that arrives while the service is stopped is
                        // blanked unless the title shows the placeholder.
                        final boolean textChanged = "com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
                        if (textChanged) {
                            final String nowPlayingText = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.NOW_PLAYING_TEXT");
                            String text;
                            // Null and empty text both count as no track.
                            if (nowPlayingText != null && nowPlayingText.length() != 0) {
                                text = nowPlayingText;
                                // For example, text arriving after a stop with the title "Song" is
                                // blanked, matching the Stopped branch above.
                                if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            } else {
                                text = getString(R.string.no_track);
                            }
                            setTrackTitle(text);
                        } else {
                            // TRACK_CHANGED needs no handling here, since the following state
                            // broadcasts update the controls.
                            final boolean trackChanged = "com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.TRACK_CHANGED".equals(action);
                            if (!trackChanged) {
                                final boolean error = "com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.ERROR".equals(action);
                                if (error) {
                                    // An error message replaces the title; an error with no
                                    // message leaves the title as it was.
                                    final String errorMessage = intent.getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.ERROR_MESSAGE");
                                    if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
