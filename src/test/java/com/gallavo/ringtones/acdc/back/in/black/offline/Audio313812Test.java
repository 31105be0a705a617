/*
 * Tests the Audio313812 screen, whose list comes through its playlist manager, which leaves
 * Audio313812_playlist.json in the files directory. A tap plays a track and redraws its row as
 * current, and track info shows the asset's tags. For a live stream whose stats page is rejected,
 * the dialog falls back to the basic info.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The Audio313812 screen: its list comes through its manager, a tap plays, track info runs through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio313812Test {

	private AppHost host;
	private Audio313812 screen;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		screen = Robolectric.buildActivity(Audio313812.class).setup().get();
		host.pump();
	}

	@Test
	public void theListComesThroughItsManagerAndATapPlays() throws Exception {
		assertTrue(new File(screen.getFilesDir(), "Audio313812_playlist.json").exists());
		RecyclerView list = Audio313810Test.list(screen);
		assertEquals(3, list.getAdapter().getItemCount());
		list.getChildAt(1).performClick();
		host.pump();
		assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
		assertEquals("Tone 2", host.audio.getCurrentItem().title);
		// The tapped row is redrawn as the current track: bold, with the player's state icon.
		list = Audio313810Test.list(screen);
		assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(1).findViewById(R.id.track_row_title)).getTypeface().getStyle());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.track_row_state).getVisibility());

		screen.onContextItemSelected(Audio313810Test.contextItem(6, 0));
		Dialog info = AppHost.trackInfoDialog();
		assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Test Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
	}

	@Test
	public void aLiveStreamWhoseStatsPageFailsShowsTheBasicInfo() throws Exception {
		// This body of comma-separated text is still rejected as statistics, and the test expects
		// the URL in lastBadStatsUrl.
		HttpServer server = AppHost.statsServer("<html><body>1,1,x</body></html>");
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			Audio313810Test.useLiveStream(screen, url);
			screen.onContextItemSelected(Audio313810Test.contextItem(6, 0));
			Dialog info = AppHost.trackInfoDialog();
			// By the time the dialog has its title row, the bad URL is expected to be recorded.
			assertEquals(url, screen.lastBadStatsUrl);
			assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			// The stream section stays hidden, and the title falls back to the playlist's "Radio".
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		} finally {
			server.stop(0);
		}
	}
}
