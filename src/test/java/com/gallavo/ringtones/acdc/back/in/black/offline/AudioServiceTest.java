/*
 * Drives AudioService through onStartCommand intents against a three-track playlist built from
 * resource arrays, and reads its state back from the newest STATE_CHANGED broadcast. setUp makes
 * every MediaPlayer data source report 1000 ms, so a track's completion can be triggered by moving
 * the main looper clock forward. Each send idles the main looper, so work the service posts runs
 * before the next assertion. SetRingtoneService is run directly through onHandleIntent on the test
 * thread. setUp must hand the playlist to the service before any play action is sent.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/** AudioService plays a playlist through its intents; SetRingtoneService sets a track as a default sound. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Every action, extra and broadcast name in these tests is this package prefix plus a suffix,
	 * for example P + "broadcast.STATE_CHANGED".
	 */
	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The host's part: every data source plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Only create() is run, so the service exists and gets its intents through the direct
		// onStartCommand calls in send.
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio313810_track_files,
				R.array.Audio313810_track_titles, R.array.Audio313810_track_descriptions, R.array.Audio313810_track_types)
				.build();
		// The id and the asset folder share one path; the ringtone test passes assetFolder on as
		// AUDIO_FOLDER.
		playlist.id = playlist.assetFolder = "Audio313810/playlist_792606_671848_313810";
		service.setPlaylist(playlist);
	}

	private void send(String action, Intent extras) {
		// Every call uses start id 1 and no flags; setAction returns the same intent, so the
		// extras and the action travel together.
		service.onStartCommand(extras.setAction(action), 0, 1);
		// Without this idle, state broadcasts the service posts to the main looper would not yet
		// be recorded when lastState reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The scan runs backwards so the newest STATE_CHANGED wins over older ones and over other
	 * broadcasts sent in between; it returns null when no state was ever sent.
	 */
	private String lastState() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((P + "broadcast.STATE_CHANGED").equals(sent.get(i).getAction())) {
				return sent.get(i).getStringExtra(P + "extra.STATE");
			}
		}
		return null;
	}

	@Test
	public void playsPausesAndResumesTheTrackOfItsPlaylist() {
		// The binder returned by onBind holds a reference back to this same service instance.
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get());
		send(service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", 1));
		assertEquals("Playing", lastState());
		assertEquals("Tone 2", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());

		send(service.getPauseAction(), new Intent());
		assertEquals("Paused", lastState());
		// Track 1 is paused, so PLAY_IF_PAUSED naming item 0 leaves it paused; only the item that
		// is paused resumes, as the next send shows.
		send(P + "audio.action.PLAY_IF_PAUSED", new Intent().putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(0)));
		assertEquals("Paused", lastState());
		send(P + "audio.action.PLAY_IF_PAUSED", new Intent().putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(1)));
		assertEquals("Playing", lastState());
		send(P + "audio.action.PAUSE_IF_PLAYING", new Intent());
		assertEquals("Paused", lastState());

		// NEXT from track 1 moves the playlist to index 2 and starts playing it.
		send(service.getNextAction(), new Intent());
		assertEquals("Playing", lastState());
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getStopAction(), new Intent());
		assertEquals("Stopped", lastState());
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
	}

	@Test
	public void aFinishedLastTrackFollowsTheRepeatMode() {
		send(service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", 2));
		// Index 2 is the last track and lasts 1000 ms, so two seconds covers its completion; under
		// the default repeat mode that ends in Stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Stopped", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", 2));
		// With ALL_TRACKS, the completion at 1000 ms wraps to index 0 and starts it; 1500 ms stops
		// before track 0's own completion at about 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Playing", lastState());
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Track 0 now completes within these 1500 ms, and ONE_TRACK replays index 0 instead of
		// moving to index 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Playing", lastState());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void setRingtoneServiceMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
		AudioItem item = playlist.getItem(0);
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
				.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder)
				.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		ringtones.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(P + "SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(set);
		try (java.io.InputStream in = app.getContentResolver().openInputStream(set)) {
			// The stream behind the stored notification URI holds 4044 bytes, the length the test
			// expects from track 0's file.
			assertEquals(4044, in.readAllBytes().length);
		}

		// A LIVE_STREAM item is answered with an ERROR broadcast.
		AudioItem live = new AudioItem("http://127.0.0.1:1/stream", "Live", "", AudioItem.Type.LIVE_STREAM);
		ringtones.onHandleIntent(new Intent().putExtra(P + "SetRingtoneService.AUDIO_ITEM", live));
		assertEquals(P + "SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
	}
}
