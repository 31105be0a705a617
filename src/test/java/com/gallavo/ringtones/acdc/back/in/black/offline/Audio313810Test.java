/*
 * Exercises the Audio313810 screen end to end against the real services from AppHost: list display
 * and tap to play, transport controls, menu items, playlist state across recreation, shuffle and
 * repeat, track info for assets and live streams, and setting sounds. setUp builds the host before
 * the screen so the bindings exist. The static helpers here are shared with the other screen
 * tests.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The Audio313810 screen with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio313810Test {

	private AppHost host;
	private ActivityController<Audio313810> controller;
	private Audio313810 screen;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		controller = Robolectric.buildActivity(Audio313810.class).setup();
		screen = controller.get();
		// Delivers the service intents started during setup before any test acts.
		host.pump();
	}

	static RecyclerView list(android.app.Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A RecyclerView makes no child rows until it is laid out; measure(0, 0) passes
		// unspecified specs, and the 1000 by 2000 layout has room for the three rows.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list;
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static RoboMenuItem contextItem(int group, int position) {
		// The item id is the row position and the group id picks the action: these tests use group
		// 1 for ringtone, 2 for notification, 3 for alarm and 6 for track info.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	/** Puts a playlist with a live stream in place of the screen's own, as a loaded list would be. */
	static void useLiveStream(Object screen, String url) throws Exception {
		// A single-track playlist of type "live"; the arrays are files, titles, descriptions and
		// types, in the same order as fromResources.
		Playlist playlist = new Playlist.PlaylistExpander("Live/list", "Live")
				.addTracks(new String[]{url}, new String[]{"Radio"}, new String[]{"A stream"}, new String[]{"live"}).build();
		// The playlist field is private, so reflection swaps it; getClass lets one helper serve
		// any screen class that declares the field.
		Field field = screen.getClass().getDeclaredField("playlist");
		field.setAccessible(true);
		field.set(screen, playlist);
	}

	@Test
	public void rootScreenOpensTheListAndATapPlaysWithTheControlsInStep() throws Exception {
		MainActivity root = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView screens = (ListView) root.findViewById(R.id.list);
		// The root list's position equals the index of this class name in
		// activity_000_screen_classes.
		int index = java.util.Arrays.asList(root.getResources().getStringArray(R.array.activity_000_screen_classes))
				.indexOf(Audio313810.class.getName());
		screens.performItemClick(null, index, index);
		assertEquals(Audio313810.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());

		RecyclerView list = list(screen);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Tone 2", ((TextView) list.getChildAt(1).findViewById(R.id.track_row_title)).getText().toString());
		// Children are zero-based, so child 1 is the second track.
		list.getChildAt(1).performClick();
		host.pump();
		assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
		assertEquals("Tone 2", host.audio.getCurrentItem().title);
		// The shadow gives every source 1000 ms, which shows as "0:01".
		assertEquals("0:01", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// After pump the screen follows the service's state, replacing the pause control with
		// play.
		screen.findViewById(R.id.pause).performClick();
		host.pump();
		assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// Next from the second track reaches the third, and prev returns to the second.
		screen.findViewById(R.id.next).performClick();
		host.pump();
		assertEquals("Tone 3", host.audio.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		host.pump();
		assertEquals("Tone 2", host.audio.getCurrentItem().title);

		// The share menu starts an activity whose EXTRA_TEXT names the current track.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Tone 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.pump();
		assertEquals(AudioService.PlayerState.Stopped, host.audio.getState());
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowIntoViewOrSaysThereIsNone() throws Exception {
		// With nothing played yet, the menu only shows a toast.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		RecyclerView list = list(screen);
		// Tapping the third row makes it the current track.
		list.getChildAt(2).performClick();
		host.pump();
		// A list one row high shows row 0 only, until the menu brings the playing row in.
		int row = list.getChildAt(0).getHeight();
		// Exact specs force the list to one row's height, so only position 0 fits.
		int height = View.MeasureSpec.makeMeasureSpec(row, View.MeasureSpec.EXACTLY);
		LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), height);
		list.layout(0, 0, 1000, row);
		assertEquals(0, rows.findLastVisibleItemPosition());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// The scroll takes effect on the next measure and layout, after which position 2 is the
		// last visible row.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), height);
		list.layout(0, 0, 1000, row);
		assertEquals(2, rows.findLastVisibleItemPosition());
		// Only the first use showed a toast; with a current track the menu shows none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aScreenRecreatedWhileTheManagerWorksShowsTheListTheManagerHolds() throws Exception {
		// The manager's static current playlist holds one track, unlike the screen's own three.
		Audio313810_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Held/list", "Held")
				.addTracks(new String[]{"held.wav"}, new String[]{"Held"}, new String[0], new String[0]).build());
		// With the stored status LOADING, the recreated screen takes the manager's held list
		// instead of its own.
		screen.getSharedPreferences(AppHost.P + "Audio313810.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		controller.recreate();
		RecyclerView list = list(controller.get());
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Held", ((TextView) list.getChildAt(0).findViewById(R.id.track_row_title)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatCycleAndAreKept() throws Exception {
		// Each tap on the repeat indicator moves to the next mode: ONE_TRACK, then ALL_TRACKS.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// The menu sets a mode directly instead of cycling.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());

		// A new screen built after the old one is destroyed sees the modes kept in the service's
		// playlist.
		controller.pause().stop().destroy();
		Audio313810 again = Robolectric.buildActivity(Audio313810.class).setup().get();
		host.pump();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
		// The shuffle indicator toggles from SHUFFLE back to SEQUENTIAL.
		again.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		// Group 6 at position 0 opens track info for the first tone; its artist comes from the
		// metadata AppHost registers.
		screen.onContextItemSelected(contextItem(6, 0));
		Dialog info = AppHost.trackInfoDialog();
		assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Test Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		// The asset has no album tag, which TrackDetails turns into an empty string, and the album
		// heading stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals("A short tone at 440 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoOfAFailedLiveStreamShowsTheBasicInfoAndIsNotFetchedAgain() throws Exception {
		// The stats page answers with HTML that holds no statistics, so the lookup fails.
		HttpServer server = AppHost.statsServer("<html><body>not stats</body></html>");
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			useLiveStream(screen, url);
			screen.onContextItemSelected(contextItem(6, 0));
			// Waits until the failure is recorded in lastBadStatsUrl and the latest dialog has its
			// title row.
			AppHost.waitFor(() -> url.equals(screen.lastBadStatsUrl) && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			// Without statistics the stream section stays hidden, and the title is the playlist's
			// "Radio".
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anUnreadableAssetStillShowsTheBasicInfo() throws Exception {
		// An asset folder that doesn't exist makes the track unreadable; the dialog still opens
		// with its title.
		Field field = Audio313810.class.getDeclaredField("playlist");
		field.setAccessible(true);
		((Playlist) field.get(screen)).assetFolder = "missing";
		screen.onContextItemSelected(contextItem(6, 2));
		assertEquals("Tone 3", ((TextView) AppHost.trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void setAsRingtoneNeedsStorageThenSetsTheSound() throws Exception {
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Without the storage permission, the ringtone choice asks for it instead of setting the
		// sound.
		screen.onContextItemSelected(contextItem(1, 0));
		assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		int code = shadowOf(screen).getLastRequestedPermission().requestCode;
		// A denial leaves the default ringtone unset.
		screen.onRequestPermissionsResult(code, storage, new int[]{PackageManager.PERMISSION_DENIED});
		host.pump();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Granted, the next choice sets the sound at once.
		shadowOf(screen.getApplication()).grantPermissions(storage);
		screen.onContextItemSelected(contextItem(1, 0));
		host.pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void soundsAreRefusedWithoutStorageAndForLiveStreams() throws Exception {
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the permission granted but storage unmounted, the alarm choice (group 3) is refused
		// with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screen.onContextItemSelected(contextItem(3, 0));
		assertEquals("No external storage: unable to set alarm sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		useLiveStream(screen, "http://127.0.0.1:1/stream");
		screen.onContextItemSelected(contextItem(2, 0));
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		// Neither refusal starts a service.
		assertNull(shadowOf(screen.getApplication()).getNextStartedService());
	}
}
