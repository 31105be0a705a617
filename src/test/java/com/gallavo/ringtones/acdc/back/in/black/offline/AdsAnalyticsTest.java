/*
 * Robolectric tests for three app-wide behaviours: an interstitial between gallery screens pauses
 * the playing track and then resumes it, page views are logged only during an active analytics
 * session, and Glide decodes ARGB_8888. In the analytics test a shadow of FlurryAgent replaces the
 * real agent and records each event as text.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The interstitial between screens, the analytics session and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

	/** The analytics agent, whose session the test sets and whose events it keeps. */
	@Implements(FlurryAgent.class)
	public static class AnalyticsAgent {
		/**
		 * Static, so the session state a test sets here outlives that test.
		 */
		static boolean active = true;
		static final List<String> events = new ArrayList<>();

		@Implementation
		protected static boolean isSessionActive() {
			return active;
		}

		@Implementation
		protected static FlurryEventRecordStatus logEvent(String event, Map<String, String> parameters) {
			// Stores the event name followed by the map's toString, such as {activity_type=Home},
			// so logged can match a name or a key=value pair by substring.
			events.add(event + " " + parameters);
			return FlurryEventRecordStatus.kFlurryEventRecorded;
		}
	}

	private static boolean logged(String text) {
		for (String event : AnalyticsAgent.events) {
			if (event.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theInterstitialPausesThePlayingTrackAndResumesItOnClose() throws Exception {
		AppHost host = new AppHost();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.path = "Audio313810/playlist_792606_671848_313810";
		Playlist tones = expander.fromResources(host.app, R.array.Audio313810_track_files, R.array.Audio313810_track_titles,
				R.array.Audio313810_track_descriptions, R.array.Audio313810_track_types).build();
		host.audio.setPlaylist(tones);
		// Index 0 starts the first track, so the ad's pause and resume can be observed on the
		// service.
		host.audio.onStartCommand(new Intent(host.audio.getPlayAction()).putExtra(AppHost.P + "extra.TRACK_INDEX", 0), 0, 1);
		AppHost.idle();
		assertEquals(AudioService.PlayerState.Playing, host.audio.getState());

		Gallery152881 gallery = Robolectric.buildActivity(Gallery152881.class).setup().get();
		// The first opening starts the content screen at once, with no ad shown.
		gallery.onItemClick(0);
		assertEquals(Gallery152881_Content.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
		AppHost.idle();

		// The ad loaded for the first opening shows before the second one.
		gallery.onItemClick(1);
		// pump delivers the service intents sent while the ad shows; the track is then paused and
		// no screen has started yet.
		host.pump();
		assertEquals(AudioService.PlayerState.Paused, host.audio.getState());
		assertNull(shadowOf(gallery).getNextStartedActivity());

		// After five seconds of looper time the ad is expected to be closed, playback resumed and
		// the second item's screen started with index_position 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		host.pump();
		assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
		assertEquals(1, shadowOf(gallery).getNextStartedActivity().getIntExtra("index_position", -1));
	}

	@Test
	@Config(shadows = AnalyticsAgent.class, instrumentedPackages = "com.flurry.android")
	public void aScreenStartLogsItsPageViewOnlyWhileTheSessionIsActive() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// waitFor idles the looper for up to about three seconds until app_launch is recorded.
		AppHost.waitFor(() -> logged("app_launch"));
		assertTrue(logged("page_view") && logged("activity_type=Home"));

		AnalyticsAgent.active = false;
		// Clearing the recorded events makes the next check see only what the gallery screen logs.
		AnalyticsAgent.events.clear();
		Robolectric.buildActivity(Gallery152881.class).setup();
		assertFalse(logged("page_view"));
	}

	@Test
	public void glideDecodesArgb8888() throws Exception {
		// decodeFormat is a private field of the Glide singleton, so reflection reads it;
		// Glide.get builds that singleton with the app's configuration.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
