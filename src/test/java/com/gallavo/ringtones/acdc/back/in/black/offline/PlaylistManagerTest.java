/*
 * Tests four playlist manager services that share one protocol: each is addressed by an action
 * prefix taken from its class name, handles actions through onHandleIntent, keeps its current
 * playlist in a static accessor, answers with broadcasts and records a STATUS string in
 * SharedPreferences named after its prefix. EXPAND fills the current template playlist from
 * resource arrays and, with SAVE_AFTER_EXPANDING, writes it as JSON under the files folder; LOAD
 * reads that file back, subject to a maximum age. The current playlist is static, so each test
 * sets or clears it before the action that depends on it. A CANCEL sent through onStartCommand
 * makes the next handled LOAD or EXPAND end in a cancelled error.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The four playlist managers, driven through their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";
	/**
	 * The extra names share one prefix for all managers; only the action and broadcast prefixes
	 * differ per class.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** One manager: its service, its action prefix and its static current playlist. */
	private static final class Manager {
		final IntentService service;
		final String prefix;

		Manager(Class<? extends IntentService> type) {
			service = Robolectric.buildService(type).create().get();
			// Audio313810_PlaylistManager, for example, gets the prefix P +
			// "Audio313810.PlaylistManager.".
			prefix = P + type.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
		}

		void handle(String action, Intent intent) throws Exception {
			// onHandleIntent is protected on IntentService; invoking it by reflection dispatches
			// to the manager's override and runs it on the test thread, so its broadcasts are
			// already recorded when the call returns.
			Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			m.setAccessible(true);
			m.invoke(service, intent.setAction(prefix + "action." + action));
		}

		Playlist current() throws Exception {
			// getCurrentPlaylist and setCurrentPlaylist are static, hence the null receiver.
			return (Playlist) service.getClass().getDeclaredMethod("getCurrentPlaylist").invoke(null);
		}

		void setCurrent(Playlist playlist) throws Exception {
			service.getClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
		}

		String status() {
			// The preferences file is named after the prefix without its trailing dot, and 0 is
			// private mode.
			return service.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
		}
	}

	private List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}

	private Intent lastBroadcast() {
		// This throws when nothing has been broadcast yet, so it is only called after an action.
		return broadcasts().get(broadcasts().size() - 1);
	}

	private Intent expandIntent(String file) {
		// SAVE_AFTER_EXPANDING makes EXPAND save straight away, which is why the tests see
		// EXPANDED followed by SAVED.
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio313810_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio313810_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio313810_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio313810_track_types)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist template(String id) {
		// The template has only an id and a title; EXPAND adds the tracks to it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones");
		return expander.build();
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
		for (Class<? extends IntentService> type : List.of(Audio313810_PlaylistManager.class,
				Audio313811_PlaylistManager.class, Audio313812_PlaylistManager.class, Audio320211_PlaylistManager.class)) {
			Manager m = new Manager(type);
			String file = type.getSimpleName() + ".json";
			// The template id must survive expand, save and load, as the check on loaded.id shows.
			m.setCurrent(template("Folder/" + type.getSimpleName()));
			m.handle("EXPAND", expandIntent(file));
			assertEquals(m.prefix + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
			assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts().get(broadcasts().size() - 2).getAction());
			assertEquals("SAVED", m.status());

			// Clearing the static playlist proves that LOAD itself sets it.
			m.setCurrent(null);
			m.handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
			assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
			assertEquals("FRESH", m.status());
			Playlist loaded = m.current();
			assertEquals(3, loaded.size());
			assertEquals("Folder/" + type.getSimpleName(), loaded.id);
			assertEquals("Tone 2", loaded.getItem(1).title);
			assertTrue(loaded.getItem(1).isAsset());
		}
	}

	@Test
	public void loadAnswersNotLoadedForMissingAndStaleFiles() throws Exception {
		Manager m = new Manager(Audio313810_PlaylistManager.class);
		m.handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", m.status());

		m.setCurrent(template("Folder/list"));
		m.handle("EXPAND", expandIntent("old.json"));
		File saved = new File(app.getFilesDir(), "old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Back-dating the saved timestamp by two days, 2 × 86,400,000 ms, makes the default
		// maximum age reject the file as STALE.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		m.setCurrent(null);

		m.handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old.json"));
		assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", m.status());
		// A refused load leaves the current playlist null.
		assertNull(m.current());

		// A max age of 0 turns the staleness check off.
		m.handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(m.prefix + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals(3, m.current().size());
	}

	@Test
	public void eachManagerEndsAnUnreadableFileAndACancelledExpandWithOneError() throws Exception {
		for (Class<? extends IntentService> type : List.of(Audio313810_PlaylistManager.class,
				Audio313811_PlaylistManager.class, Audio313812_PlaylistManager.class, Audio320211_PlaylistManager.class)) {
			Manager m = new Manager(type);
			// The file is not JSON, so every manager must answer ERROR_LOADING.
			Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
			m.handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "broken.json"));
			assertEquals(m.prefix + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
			// The status travels both as a broadcast extra and in the preferences.
			assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
			assertEquals("ERROR_LOADING", m.status());

			m.setCurrent(template("Folder/list"));
			// The cancel goes through onStartCommand, as a client would send it, rather than
			// through handle.
			m.service.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 1);
			int sent = broadcasts().size();
			m.handle("EXPAND", expandIntent("list.json"));
			// A cancelled expand sends exactly one broadcast, the error, and neither EXPANDED nor
			// SAVED.
			assertEquals(sent + 1, broadcasts().size());
			assertEquals(m.prefix + "broadcast.ERROR", lastBroadcast().getAction());
			assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
			assertEquals("CANCELLED_EXPANDING", m.status());
		}
	}

	@Test
	public void saveWithoutPlaylistAndCancelledLoadAnswerErrors() throws Exception {
		Manager m = new Manager(Audio313811_PlaylistManager.class);
		m.setCurrent(null);
		// With no current playlist, SAVE answers ERROR with status ERROR_SAVING.
		m.handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals(m.prefix + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("ERROR_SAVING", m.status());

		m.service.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 1);
		// After a CANCEL, LOAD ends in CANCELLED_LOADING.
		m.handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"));
		assertEquals(m.prefix + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}
}
