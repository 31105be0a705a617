/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while an
 * AudioCacheService keeps records of downloaded copies of tracks. Loading, expanding and saving
 * the playlist are requested from Audio313811_PlaylistManager by intent. Its results come back as
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist pushed to the adapter and
 * the service. Playback state flows back through AudioServiceReceiver and a once-a-second progress
 * runnable. onStart binds both services and registers the receivers and onStop undoes all of it,
 * so broadcasts are handled only while the screen is started. Shuffle and repeat modes live in a
 * shared preferences file and are read back on every query, while row context menus set tracks as
 * ringtone, notification or alarm sounds once the needed permissions are granted.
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

import com.gallavo.ringtones.acdc.back.in.black.offline.AudioService.PlayerState;
import com.gallavo.ringtones.acdc.back.in.black.offline.CacheItem.CacheState;
import com.gallavo.ringtones.acdc.back.in.black.offline.Playlist.AdvanceReason;
import com.gallavo.ringtones.acdc.back.in.black.offline.Playlist.ExpandMode;
import com.gallavo.ringtones.acdc.back.in.black.offline.Playlist.PlaylistExpander;
import com.gallavo.ringtones.acdc.back.in.black.offline.Playlist.RepeatMode;
import com.gallavo.ringtones.acdc.back.in.black.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio313811 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Reconciles the cache service's per-track records with the playlist and the player off the
     * main thread. It returns Boolean true when any record was edited, so onPostExecute redraws
     * the list. The activity field has to be assigned before execute, because doInBackground reads
     * it with no null check.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Owning screen whose playlist, services and recycler view the task reads and updates.
         */
        Audio313811 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without both a playlist and a bound cache service there is nothing to reconcile, so
            // the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A record marked downloaded survives only while caching is allowed and its file
                // is still on disk; if either fails, the record is reset to incomplete below.
                boolean storageAvailable = CachePolicy.isAllowed();
                // Queued downloads are started only while on Wi-Fi; otherwise QUEUED records are
                // left waiting for a later pass.
                boolean autoDownloadQueued = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    // When the service plays some other playlist, an empty item is used as the
                    // current track, and the playback-state writes below are skipped because
                    // playingCurrentPlaylist is false.
                    boolean playingCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (playingCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so the cancel(true) issued in
                    // onStop ends the scan between tracks rather than after the whole list.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a record flagged downloaded whose file was deleted
                                // makes isCachedFileExisting return false, so setComplete(uri,
                                // false) runs and the row is later redrawn.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileExisting(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Starting a queued download does not set changed; only the state
                                // edits below lead to a list refresh.
                                if (autoDownloadQueued && cacheState == CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (
                                        !playingCurrentPlaylist
                                                || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is then written from the service, whether
                            // or not the cache service already held a record for it. It becomes
                            // STREAMING or PLAYING while playing and PAUSED while paused, and is
                            // left untouched when stopped.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file check runs; the playback
                    // states kept in the records are left as they are.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable
                                    && activity.isCachedFileExisting(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean; a cancelled task or an
            // unchanged result leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled()
                    && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED replace the playlist with the
     * manager's current one and re-apply the stored modes, NOT_LOADED falls back to expansion, and
     * an ERROR carrying ERROR_EXPANDING only stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Used as a flag. It stays 1 only when a service is bound and either holds no playlist
            // or holds one that isSame as the playlist shown before this broadcast, and only then
            // is the new playlist pushed to the service further down. Example: a service playing
            // the same list gives 1; a service playing another list gives 0 and keeps its own
            // list.
            int serviceExists = 1;
            String action = intent.getAction();
            if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    serviceExists = 0;
                }
                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's last choice rather than the modes stored with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio313811_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is assigned first, so applyPlaylistFromBroadcast receives the very
                    // object held in playlist.
                    applyPlaylistFromBroadcast(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Saving right after a load writes the playlist back with the re-applied
                    // modes. The EXPANDED branch skips this because the expand request already
                    // asks for a save after expanding.
                    savePlaylist();
                    if (serviceExists != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBarState();
                    // A service paused on this playlist restarts the blinking time label that
                    // marks a pause.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt by a fresh expansion
                // from the resource arrays.
                expandPlaylist();
            } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    serviceExists = 0;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio313811_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromBroadcast(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (serviceExists != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh progress always
                // stops once expansion reports back.
                collapseRefreshAction();
            } else if (!"com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the transport controls, seek bar and title from player broadcasts. Every broadcast
     * is ignored unless the service is playing the playlist this screen shows, so another
     * playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.STATE");
                    intent.getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
                    // stateName is taken straight from the extra; a null or unknown name makes
                    // valueOf throw.
                    switch (PlayerState.valueOf(stateName)) {
                        // Preparing shows the pause button at once and zeroes the seek bar and
                        // time label before a duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopping clears the title, except when the title already shows the
                        // no_track text, which is kept.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing re-reads duration and position through updateSeekBarState, which
                        // also restarts the progress updater.
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so each row's play state follows the
                    // player; recyclerView is used here without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra goes straight into the seek bar, whose max
                    // updateSeekBarState set from the service's duration, so both values share the
                    // same units.
                    if (seekBar != null) {
                        int seekPosition = intent
                                .getIntExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.NOW_PLAYING_TEXT");
                    // Empty or absent text becomes the no_track string. Non-empty text is blanked
                    // while the player is stopped and the title shows something other than
                    // no_track. Example: player stopped, title "Intro", incoming "Outro" leaves an
                    // empty title.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitleText(nowPlayingText);
                } else if (!"com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    private static boolean isFirstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Swatch color received in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text written to the title view. It is saved across recreation and compared against the
     * no_track string by the receivers.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * set after onStop has unbound the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a cache service connection until onStop or a disconnect; onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so the task stops its scan once the screen is no longer
     * started.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Track info layout inflated by onCreateDialog(2) and filled in onPrepareDialog each time the
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied when
     * the description is shown again.
     */
    int trackInfoScrollY;
    /**
     * Track info fields filled by applyLiveStats and saved in the instance state, so the dialog
     * shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as "GettingTrackInfo"
     * so a running fetch is known after recreation, and it is null when no fetch runs.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream with this uri gets no stats fetch, per isNewStatsUrl. Being volatile, a write
     * from any thread is visible to the next read on the UI thread.
     */
    volatile String lastBadStatsUrl;
    /**
     * Whether the playlist goes through the manager service (load, expand, save) rather than being
     * built straight from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only while the menu exists and needRefreshAction is true; expanding
     * it shows progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the menu existed. onCreateOptionsMenu expands the
     * refresh action for it, and collapseRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set from playlistExpandable on a
     * fresh start and restored from the instance state afterwards.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is showing; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the screen shows; after onServiceConnected it may be the very object the service
     * holds.
     */
    private Playlist playlist;
    private CacheConnectionCallback playlistLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not set yet. onCreate fills it from AppInfo.getSourceId, and it is passed to
     * AppInfo.getAppName when the app name is shared.
     */
    int themeColor = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and playlist position of a set-sound
     * request waiting on permission dialogs; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Accent and secondary colors, overwritten by applyThemeColors in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound once the connection
     * arrives. onStop unbinds when either is true, so a bind still pending is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink toggle, flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it by the info
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * On connect, the screen and the service agree on one playlist. A service playlist that isSame
     * as the screen's is adopted, an empty or absent one is replaced by the screen's, and a
     * different non-empty one is left playing while the screen keeps its own list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar and buttons are synced first, and a paused player restarts the blinking
            // time label.
            updateSeekBarState();
            if (audioService.getState() == PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist curPlaylist = audioService.getPlaylist();
                if (curPlaylist != null && curPlaylist.size() != 0) {
                    // Adopting the service's instance lets the list show its current index and
                    // state directly; the adapter is pointed at the same object.
                    if (playlist.isSame(curPlaylist)) {
                        playlist = curPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(curPlaylist);
                        }
                    }
                } else {
                    // The service gets this playlist without any play request, so connecting never
                    // starts playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh waiting for the service starts track 0 now, once.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cache service is taken from the binder and is given this screen's cache data
            // file name right away.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setItem("Audio313811_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The loader reference is dropped together with the cache connection.
            playlistLoader = null;
        }
    };

    /**
     * Blink callback for a paused player: while blinkTimer runs, each run flips the current-time
     * label between visible and invisible. stopBlinking stops the timer and forces the label
     * visible.
     */
    private Blinker blinkTimer = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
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

    /**
     * Polls the player once per second. It reposts itself through seekBar only while the service
     * reports playing, so a pause or stop ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 means none is known. The label then shows 0:00, and
                    // setProgress(-1) is clamped to 0 by ProgressBar.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item as "title (artist, album, year)", using only the non-empty
     * parts, with the uri appended for web links. An untitled item falls back to its uri or to
     * empty text, and the result is always wrapped in the listening_to string. Example: title
     * "Intro", album "Demo", no artist or year gives "Intro (Demo)".
     */
    private String getShareText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists; a title alone is used
                // as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A web link gets its uri appended after a space so the shared text carries the
                // link; untitled items already consist of the uri.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the track info fields shown by dialog 2. With live stats, the title gets the current
     * song after a blank line and a five-line status block is built; without them only the item's
     * title is used. Artist, album and year are cleared in both cases, and the description always
     * comes from the item.
     */
    private void applyLiveStats(AudioItem item, LiveStats liveStats) {
        // != compares references, so only the very object returned by LiveStats.empty() counts as
        // having no stats.
        if (liveStats != null && liveStats != LiveStats.empty()) {
            String nl = System.getProperty("line.separator");
            if (liveStats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + liveStats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A streamStatus of 0 reads as offline and any other value as online; listeners, peak,
            // limit and bitrate then take one line each.
            trackInfoShoutcast = new StringBuilder()
                    .append(liveStats.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            liveStats.currentListeners, liveStats.uniqueListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_peak_listeners, liveStats.peakListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_max_listeners, liveStats.maxListeners))
                    .append(nl)
                    .append(getString(R.string.metadata_bitrate, liveStats.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for that uri exists. CacheRefreshTask calls this from its background thread.
     */
    private boolean isCachedFileExisting(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Carries the service's playback position into a newly loaded playlist and hands that playlist
     * to the service. Callers assign the playlist field first, so playlist and newPlaylist are the
     * same object here.
     */
    private void applyPlaylistFromBroadcast(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.debugLog();
                // When the service's playlist neither matches nor isSame as the new one, the
                // method returns early and the service keeps its own list. When it matches, no
                // index search is needed and only the player state is copied.
                if (!curPlaylist.matches(playlist)) {
                    if (!curPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted while it still points at the
                    // service's current item. Otherwise the item is looked up in the new playlist,
                    // first by item equality and then by uri. Example: index -1 with the service's
                    // item found at position 6 of the new list gives current index 6.
                    int index = curPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows show the service's play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Forces the label visible after stopping, since the timer may stop during its hidden phase.
     * Nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the player is paused on this playlist: from the service connection, the state
     * receiver and a loaded playlist.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Finds the seek bar lazily because onStop drops the reference, then zeroes both the bar and
     * the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are drawn from the modes stored in preferences, not from the playlist or the
     * service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds a row's context menu. Each item's id holds the playlist position and its group the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * reads back. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag; the notification and alarm
            // entries need only their flags.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio313811_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parentChecker, with the "material" argument, whether the parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one used when opening the write-settings screen. If writing is now
     * allowed, the stored set-sound request resumes at the storage permission step; otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                    requestStorageThenSet(pendingPermissionType, pendingPermissionCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons. Transport actions are sent to the service through
     * startService, while prev and next only move the local selection when the service is playing
     * some other playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int clickedButtonId = view.getId();
            if (clickedButtonId == R.id.play) {
                if (audioService != null) {
                    // Play hands the service the shown playlist first, then asks it to play the
                    // current index, which is 0 without a playlist and can be -1 when nothing is
                    // selected.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (clickedButtonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (clickedButtonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (clickedButtonId == R.id.prev) {
                // With the service on this playlist the service itself moves; otherwise only the
                // selection moves and the list is redrawn, and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (clickedButtonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (clickedButtonId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedButtonId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item's id is the playlist position and its group the action. Every recognized group
     * returns true, even when its guard skipped the work, while unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // When settings can be written, the request goes straight to the storage
                    // check; otherwise the user is first sent to grant write-settings access. The
                    // inner break skips that second call.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
                            break;
                        }
                        requestWriteSettingsThenSet(1, position);
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                            break;
                        }
                        requestWriteSettingsThenSet(2, position);
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
                            break;
                        }
                        requestWriteSettingsThenSet(3, position);
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem menuItem = playlist.getItem(position);
                            if (menuItem != null) {
                                String text = getShareText(menuItem);
                                // If the share text is empty, the app name is shared inside the
                                // listening_to string instead.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(position);
                        if (menuItem != null) {
                            menuItem.type.isLiveStream();
                            // The item is remembered for dialog 3, whose onPrepareDialog starts
                            // the fetch that ends in showTrackInfo.
                            pendingItem = menuItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay and group 12 without. The third startDownload
                // argument mirrors the AUTOPLAY extra of the intent used when the cache service is
                // not bound, and live streams and non-cacheable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(position);
                        if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(menuItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI",
                                        menuItem.uri);
                                downloadIntent.putExtra(
                                        "com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(position);
                        if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(menuItem.uri, false, false);
                                break;
                            }
                            Intent serviceIntent = new Intent(
                                    "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI",
                                    menuItem.uri);
                            serviceIntent.putExtra(
                                    "com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUTOPLAY",
                                    false);
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; no intent route exists for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row's track.
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                // Pause and stop reach the service only when the row is the current track of the
                // playlist the service is playing; otherwise nothing is sent.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // Rewinds a row. For the current track the player seeks to 0 and the cached
                // progress is zeroed; for other rows only the cached progress is zeroed, which
                // needs the cache service. The list is redrawn whenever something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        } else {
                            refreshNeeded = false;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file directly when the cache service is bound,
                // otherwise through a DELETE intent to that service.
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(playlistItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.gallavo.ringtones.acdc.back.in.black.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.gallavo.ringtones.acdc.back.in.black.offline.extra.FROM_URI",
                                    playlistItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Wires up the controls and the list, restores saved state, then gets the playlist in one of
     * three ways. It reuses the manager's playlist while a load or expansion is still running,
     * asks the manager to load the saved one when the playlist is expandable, or builds it
     * directly from resource arrays. Loaded playlists arrive later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isGettingTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio313811_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own id, which onToolbarSwatchReady later
            // looks up as R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler: it is used without a null check, and every later
        // list call depends on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getSourceId(this);
        }
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a non-null pending item means an
            // info fetch was running.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatsUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back on screen at once.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        // While the manager is busy, its current playlist is shown and no second request is sent;
        // the result arrives later as a broadcast.
        if (Audio313811_PlaylistManager.isLoadingOrExpanding(this)) {
            playlist = Audio313811_PlaylistManager.getCurrentPlaylist();
            refreshTrackList();
            // Expandability is computed only on a fresh start; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio313811_track_types, R.array.Audio313811_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows refresh progress, deferred until the menu exists
            // if needed.
            if (Audio313811_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio313811_track_types, R.array.Audio313811_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the cached-age check while a track info dialog is being restored
                long autoRefreshMillisecs = showingTrackInfo ? 0 : 86400000L;
                // A pending info fetch also uses 0; otherwise the load request gets 86400000
                // milliseconds, which is 24 hours.
                if (isGettingTrackInfo) {
                    autoRefreshMillisecs = 0;
                }
                startPlaylistLoad(autoRefreshMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // no manager service and no broadcast.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio313811/playlist_792606_671848_313811";
                PlaylistExpander loaded = expander.fromResources(this, R.array.Audio313811_track_files,
                        R.array.Audio313811_track_titles,
                        R.array.Audio313811_track_descriptions,
                        R.array.Audio313811_track_types);
                loaded.expandMode = ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colors until a swatch arrives in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress shown while info is fetched.
     * Both OK and cancel on dialog 2 clear showingTrackInfo, so the dialog is not marked as
     * showing after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds it afresh; it does nothing when no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    /**
     * Keeps the share action always visible when enabled, and keeps the refresh item only when
     * needRefreshAction is set. Progress requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is cleared when the item is removed, so later progress requests are
        // deferred instead of touching a stale item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The running fetch is cancelled and the pending item cleared, and the service reference is
     * dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track; with no playlist or an index of -1 a toast is
                // shown instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // The list scroll position is stored before the re-expansion so refreshTrackList can
            // restore it afterwards.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // Repeat items are handled only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The service's now-playing text is preferred while the player is ready, with a
                // web link's uri appended. Otherwise the playlist's current item is described by
                // getShareText.
                if (audioService != null && audioService.isReady()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                // If nothing could be described, the app name is shared inside the listening_to
                // string.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // These return false, so the superclass also receives the shuffle items after the mode
            // is applied.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section's heading, divider and text are hidden when its value is empty.
     * For dialog 3, starts the info fetch for pendingItem, choosing a live stats, asset or remote
     * task by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title is replaced by the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after layout, when the ScrollView has
                            // content to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item, an error runnable is posted instead of starting a fetch.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's stats are fetched only when its uri differs from lastBadStatsUrl.
                // Otherwise the dialog opens with empty stats and no network call.
                if (item.type.isLiveStream()) {
                    // pendingItem is set again before the task starts, so it is saved if the
                    // screen is recreated during the fetch.
                    if (isNewStatsUrl(item.uri)) {
                        pendingItem = item;
                        LiveStatsListener liveStatsListener = new Audio313811_TrackLoadListener(this, item);
                        LiveStatsTask task = new LiveStatsTask(liveStatsListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LiveStats.empty());
                    }
                } else {
                    pendingItem = item;
                    DetailsListener trackInfoListener = new Audio313811_TrackInfoCallback(this, item);
                    // Assets are opened through the AssetManager; other non-live items are fetched
                    // by their uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.assetFolder;
                            // The asset path joins the playlist's asset folder and the uri.
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio313811_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Audio313811_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes; an unexpected
     * repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                MenuItem subItem = sub.findItem(
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                int subId;
                switch (getRepeatMode()) {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = sub.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed to requestPermissions, so 1, 2 and 3 map to
     * ringtone, notification and alarm. The stored position is used only on a grant, and the
     * pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * For expandable playlists, a stored EXPANDED status triggers a fresh expansion and a SAVED
     * one a load with a 24-hour maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Audio313811_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity's instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is captured only while the dialog is showing; otherwise no
     * value is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadStatsUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Each start binds the services and registers the receivers that onStop removed, then syncs
     * the seek bar with whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags keep a bind already requested from being issued twice; the START action
        // intent is used for binding here, not for starting playback.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent(
                    "com.gallavo.ringtones.acdc.back.in.black.offline.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on every start while not connected, and onStop unbinds
            // it.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A receiver is created only when none is registered; onStop nulls each one after
        // unregistering it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallavo.ringtones.acdc.back.in.black.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters and drops view references so they are looked up
     * again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio313811_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding when only a bind was requested also cancels a connection still in progress.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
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
        // A null title view makes updateSeekBarState rewrite the now-playing title on the next
        // sync.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. bgColor is passed on, and -1 there
     * selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int bgColor) {
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The accent comes from the given swatch, or from the toolbar theme's active color when -1 is
     * passed. The secondary color is the theme's inactive color for that accent, or the accent
     * itself when no theme is found. Transport buttons and time labels take the accent, and the
     * shuffle and repeat indicators take the secondary color until their update methods recolor
     * them.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getActiveColor(ThemeUtils.resolveThemeStyle(this, themeId));
            }
        } else {
            this.accentColor = swatchColor;
        }
        this.secondaryColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.resolveThemeStyle(this, themeId),
                    this.accentColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        ImageView imageButton = (ImageView) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * From API 23 the app must be granted write-settings access; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clearing startProgressWhenReady keeps a later menu creation from reopening progress.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * fresh expander playlist carrying the path and current modes is stored as the manager's
     * current playlist before the service starts. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio313811_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio313811/playlist_792606_671848_313811";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio313811_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio313811_track_files);
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio313811_track_titles);
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio313811_track_descriptions);
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio313811_track_types);
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME",
                "Audio313811_playlist.json");
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        expandRefreshAction();
    }

    /**
     * Shows refresh progress now when the menu item exists, or records the request for
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file that setRepeatMode writes, defaulting to
     * OFF when unset. An unknown stored name makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs
                    .getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, written by setPlaylistMode, from the same file, defaulting to
     * SEQUENTIAL when unset.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs
                    .getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio; that hides the ringtone menu entry
     * and makes setRingtoneItem refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewStatsUrl(String url) {
        // A null uri is never new, and a uri equal to lastBadStatsUrl skips the live stats fetch.
        return url != null && !url.equals(this.lastBadStatsUrl);
    }

    /**
     * The check used by the receivers, the buttons and the seek bar before acting on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Selects the index locally. Then, if the adapter has an item there and a service is known, it
     * hands over the playlist and sends a play request for that index. The title view is dropped
     * so the next sync rewrites it, and a service not yet bound is bound with the same intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // An index with no adapter item, or no service, means nothing is sent beyond the local
        // index change.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                // bindRequested is set before binding so onStop unbinds this connection too.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved by savePlaylistState.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio313811));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is this activity's private file, the same one savePlaylistState
            // writes.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the player is stopped or paused on some other
            // playlist; either way the flag is cleared.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Second step of setting a sound. The type and position are kept for the permission result.
     * Without storage permission a rationale dialog or a direct request follows, using the type as
     * request code. Example: notification on row 5 stores 2 and 5, and a grant then calls
     * setRingtoneItem(5, TYPE_NOTIFICATION).
     */
    private void requestStorageThenSet(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Anything but positive drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio313811.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With permission already granted, the sound is set at once and the pending request
            // cleared.
            switch (type) {
                case 1:
                    setRingtoneItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The answer returns
     * to onActivityResult under request code 50, and declining clears the pending request.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionCode = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent newIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                newIntent.setData(Uri.parse(
                                        "package:com.gallavo.ringtones.acdc.back.in.black.offline"));
                                startActivityForResult(newIntent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not through the intent, which
     * carries only the SAVE action and the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.action.SAVE",
                null, this, Audio313811_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME",
                "Audio313811_playlist.json");
        Audio313811_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the top fully visible row, the player state name and the current index in this
     * activity's preferences; refreshTrackList reads listIndex back. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the list top is stored.
            if (topVisibleItem == -1) {
                topVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", topVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shuffle on only changes the tint to the accent. Off and any other mode reset the icon and
     * use the secondary color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, shuffling it for SHUFFLE, then to the
     * service's playlist. The service's list is shuffled only when its order differs from the
     * screen's or there is no screen playlist. The mode is then stored under PLAYLIST_MODE and an
     * optional toast is shown.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With a service playlist already in the screen's order, that list is not shuffled a
            // second time.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses its own icon; OFF and ALL_TRACKS share the repeat icon and differ only by
     * tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the screen's playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.gallavo.ringtones.acdc.back.in.black.offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Last step of setting a sound. It checks for mounted external storage and a valid row, then
     * sends the item, the asset folder and the ringtone type to SetRingtoneService.
     */
    private void setRingtoneItem(int position, int ringtoneType) {
        // Live streams cannot become a sound, and a ringtone is refused on devices without
        // telephony, while notification and alarm sounds are still allowed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Each failing check shows its own toast and sends nothing.
            if (playlist != null) {
                AudioItem playlistItem;
                if (playlist.isValidIndex(position)) {
                    playlistItem = playlist.getItem(position);
                } else {
                    playlistItem = null;
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneService = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneService.putExtra(
                                "com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.AUDIO_ITEM",
                                playlistItem);
                        ringtoneService.putExtra(
                                "com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        ringtoneService.putExtra(
                                "com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneService);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast object is reused, so each new message replaces the text of the last one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called when a fetch finishes. The fetch state is cleared at once, and the posted runnable
     * then removes the progress dialog, fills the info fields, resets the scroll and shows dialog
     * 2 on the main thread.
     */
    void showTrackInfo(final AudioItem item, final LiveStats liveStats) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyLiveStats(item, liveStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickAction,
                                   DialogInterface.OnCancelListener cancelAction) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickAction)
                .setNegativeButton(android.R.string.cancel, clickAction).setOnCancelListener(cancelAction).create().show();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillisecs along; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent(
                "com.gallavo.ringtones.acdc.back.in.black.offline.Audio313811.PlaylistManager.action.LOAD",
                null, this, Audio313811_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.FILENAME",
                "Audio313811_playlist.json");
        serviceIntent.putExtra(
                "com.gallavo.ringtones.acdc.back.in.black.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Pause is shown only while playing with the service on this playlist; exactly one of the two
     * buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again every time, since onStop drops it. With the service on this
     * playlist, it sets the max to the duration, shows position and total time, starts the
     * once-a-second updater while playing and installs the drag listener; otherwise the bar is
     * disabled.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Before the player is ready the bar is enabled but held at 0, and the time
                    // labels keep their text.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int newPosition, boolean fromUser) {
                        // fromUser filters out setProgress calls from the updater and broadcasts,
                        // so only drags reach seekTo. The label follows the drag even when the
                        // service has since moved to another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTimeText(TimeFormat.format(newPosition));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow isPlaying, so a paused or preparing-but-not-playing service
                // shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Records the text in statusText so it is saved across recreation and compared by the
     * receivers.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
}
