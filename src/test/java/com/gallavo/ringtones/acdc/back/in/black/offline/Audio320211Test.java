/*
 * Tests the Audio320211 screen's list, playback and track info through AppHost. It also checks how
 * onCreate decides whether to start the refresh spinner from the manager status stored in shared
 * preferences. Each status is written before its screen is created, since the flag is read right
 * after create.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The Audio320211 screen: its own list, playback and track info path, and its refresh spinner. */
@RunWith(RobolectricTestRunner.class)
public class Audio320211Test {

	@Test
	public void listsPlaysAndShowsTrackInfoOfItsTracks() throws Exception {
		AppHost host = new AppHost();
		Audio320211 screen = Robolectric.buildActivity(Audio320211.class).setup().get();
		host.pump();
		android.support.v7.widget.RecyclerView list = Audio313810Test.list(screen);
		assertEquals(3, list.getAdapter().getItemCount());
		list.getChildAt(0).performClick();
		host.pump();
		assertEquals(AudioService.PlayerState.Playing, host.audio.getState());
		assertEquals("Tone 1", host.audio.getCurrentItem().title);

		screen.onContextItemSelected(Audio313810Test.contextItem(6, 2));
		Dialog info = AppHost.trackInfoDialog();
		assertEquals("Tone 3", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Test Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
	}

	private static boolean spinnerRequested(Audio320211 screen) throws Exception {
		// startProgressWhenReady is private, so reflection reads the flag the screen set.
		Field field = Audio320211.class.getDeclaredField("startProgressWhenReady");
		field.setAccessible(true);
		return field.getBoolean(screen);
	}

	private static void managerStatus(PlaylistStatus status) {
		// Writes the status where the manager keeps it: the STATUS key of its preferences file,
		// stored as the enum name, with commit writing at once.
		RuntimeEnvironment.getApplication().getSharedPreferences(
				"com.gallavo.ringtones.acdc.back.in.black.offline.Audio320211.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", status.name()).commit();
	}

	@Test
	public void theRefreshSpinnerRunsOnlyWhileTheManagerExpands() throws Exception {
		// The host is built only for its shadow and binding setup.
		new AppHost();
		managerStatus(PlaylistStatus.LOADING);
		// Only create runs, so the flag shows onCreate's choice: LOADING requests no spinner and
		// EXPANDING does.
		assertFalse(spinnerRequested(Robolectric.buildActivity(Audio320211.class).create().get()));
		managerStatus(PlaylistStatus.EXPANDING);
		assertTrue(spinnerRequested(Robolectric.buildActivity(Audio320211.class).create().get()));
	}
}
