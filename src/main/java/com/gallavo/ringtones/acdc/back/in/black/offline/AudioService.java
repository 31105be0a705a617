/*
 * Runs a single MediaPlayer over the tracks of a Playlist held by the service. Commands arrive as
 * started intents with the action strings the getters expose, or as direct calls from bound
 * screens. play() tears down the old player, sets the data source and prepares it asynchronously.
 * onPrepared starts playback, and onCompletion or onError advance or stop. Every state change goes
 * through setState, which copies the state into the playlist and broadcasts it with the current
 * item.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist handed to it with a MediaPlayer: asset tracks from the playlist's asset
 * folder, the others from their URL. The screens bind to it and send it their play, pause, stop,
 * next and previous actions; it answers with broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared. Stopped also covers the case where no
	 * player exists.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";
	private static final String ACTION_PLAY = P + "audio.action.PLAY";
	private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	private static final String ACTION_STOP = P + "audio.action.STOP";
	private static final String ACTION_NEXT = P + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	private static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
	private static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
	private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	private static final String EXTRA_AUDIO_ITEM = P + "extra.AUDIO_ITEM";

	/** Playback errors since the playlist was last handed over. */
	public int errorCount;

	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Cleared by release and set by onPrepared. Duration, position and seeking depend on it,
	 * because a player that is still preparing must not be queried.
	 */
	private boolean ready;
	/**
	 * Read only by setPlaylist, so it must be set before the playlist is handed over to take
	 * effect.
	 */
	private boolean autoPlay;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without a TRACK_INDEX extra the current track is used, or 0 with no playlist, in
			// which case play() just reports Stopped.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			// A PLAY for the track that is already paused continues from its position, while any
			// other index restarts from the beginning.
			if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
				resume();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			advance(Playlist.AdvanceReason.MANUAL);
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous() moves the playlist's index; only when it reports a move is the new
			// current track played.
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
			if (state == PlayerState.Playing) {
				pause();
			}
		} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// Resumes only when the paused track is the one the sender names, e.g. the item an ad
			// helper recorded when it paused playback.
			if (state == PlayerState.Paused && AudioItem.areSame(item, getCurrentItem())) {
				resume();
			}
		}
		// A killed service is not restarted with a null intent, although the null check above
		// still covers that case.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list to play from; with autoplay on, its current track starts at once. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The current index must be valid; with autoplay off the list is only stored.
		if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Playing a track that is not a local asset. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// True only while actually playing a remote or live track, not while preparing or paused.
		return isPlaying() && item != null && !item.isAsset();
	}

	/** A track is prepared: its duration and position can be read. */
	public boolean isReady() {
		return ready && player != null;
	}

	public int getDuration() {
		// -1 means no prepared player; callers must treat it as unknown rather than as a length.
		return isReady() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isReady() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (isReady()) {
			player.seekTo(position);
			// The POSITION_CHANGED broadcast goes out only when a seek was actually issued.
			send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
		}
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return item != null ? item.title : getString(R.string.no_track);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void play(int index) {
		// The previous player is always released first, so at most one MediaPlayer exists and its
		// callbacks cannot reach a later track.
		release();
		if (playlist == null || !playlist.isValidIndex(index)) {
			setState(PlayerState.Stopped);
			return;
		}
		// The index is stored before loading, so getCurrentItem and the broadcasts below already
		// name the new track.
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// With assetFolder "tracks" and uri "a.mp3" the path is "tracks/a.mp3"; a null or
				// empty folder uses "a.mp3" as is.
				String path = playlist.assetFolder != null && !playlist.assetFolder.isEmpty()
						? playlist.assetFolder + "/" + item.uri : item.uri;
				// The descriptor is closed once setDataSource has taken it, and the player keeps
				// its own reference to the data.
				try (AssetFileDescriptor afd = getAssets().openFd(path)) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			// TRACK_CHANGED and the new title go out before Preparing, so listeners see the track
			// change before its state.
			send(new Intent(P + "broadcast.TRACK_CHANGED"));
			send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", item.title));
			setState(PlayerState.Preparing);
			// This call returns at once, and playback starts in onPrepared; a preparation failure
			// arrives through onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset or a bad URL ends here: the player is released, the state becomes
			// Stopped and an ERROR broadcast is sent.
			fail(e.toString());
		}
	}

	private void pause() {
		// Guarded by state, so pausing while preparing or stopped does nothing; a Playing state
		// always has a player.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		if (state == PlayerState.Paused) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
	}

	private void advance(Playlist.AdvanceReason reason) {
		// next() decides from the reason and the repeat and shuffle settings whether there is a
		// next track; when there is none, playback stops.
		if (playlist != null && playlist.next(reason)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// ready is set before start so that listeners reacting to the Playing broadcast can
		// already read the duration.
		ready = true;
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		advance(Playlist.AdvanceReason.COMPLETED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and skip to the next track.
		return true;
	}

	private void fail(String message) {
		errorCount++;
		// Stopping before broadcasting means receivers of ERROR already see the Stopped state.
		stop();
		send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
	}

	private void release() {
		// Cleared even when there is no player, so isReady stays false until a new track is
		// prepared.
		ready = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps a copy of the state, so it stays with the list when other code
			// reads it.
			playlist.playerState = newState;
		}
		send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
				.putExtra(P + "extra.PLAYER_TYPE", 0).putExtra(EXTRA_AUDIO_ITEM, getCurrentItem()));
	}

	private void send(Intent intent) {
		// setPackage keeps every broadcast of this service inside the app.
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}
}
