/*
 * Runs the Audio313811 screen against AppHost's real services. It lists three tracks, plays the
 * third from this screen's own asset folder, and shows the shadowed artist tag in track info for
 * the second.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Audio313811 screen: its own list, playback and track info path. */
@RunWith(RobolectricTestRunner.class)
public class Audio313811Test {

	@Test
	public void listsPlaysAndShowsTrackInfoOfItsTracks() throws Exception {
		AppHost host = new AppHost();
		Audio313811 screen = Robolectric.buildActivity(Audio313811.class).setup().get();
		host.pump();
		android.support.v7.widget.RecyclerView list = Audio313810Test.list(screen);
		assertEquals(3, list.getAdapter().getItemCount());
		list.getChildAt(2).performClick();
		host.pump();
		assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
		assertEquals("Tone 3", host.audio.getCurrentItem().title);
		// The service's playlist is this screen's, not Audio313810's, as its asset folder shows.
		assertEquals("Audio313811/playlist_792606_671848_313811", host.audio.getPlaylist().assetFolder);

		// Group 6 is track info; position 1 is the second track.
		screen.onContextItemSelected(Audio313810Test.contextItem(6, 1));
		Dialog info = AppHost.trackInfoDialog();
		assertEquals("Tone 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Test Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
	}
}
