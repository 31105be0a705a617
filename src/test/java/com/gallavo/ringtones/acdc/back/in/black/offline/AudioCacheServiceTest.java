/*
 * Drives AudioCacheService directly through onStartCommand against a loopback HTTP server, then
 * checks the broadcasts it sends and its map of cached items. Each command then runs,
 * synchronously, any IntentService the cache service started, as the system would. The newest
 * outcome broadcast is read back from the shadow application.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** AudioCacheService downloads from a loopback server, deletes, and saves and reloads its map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port; url reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tone.wav", exchange -> {
			// 3000 zero bytes with an audio content type; the test checks that the stored file has
			// that length.
			byte[] body = new byte[3000];
			exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A 200 reply with an HTML body under a .wav path, which the service reports as an error
		// by its content type.
		server.createContext("/page.wav", exchange -> {
			byte[] body = "<html>moved</html>".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the services the cache service started, the way the system would, until none is left. */
	private void runStartedServices() throws Exception {
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Every started service here is cast to IntentService; onHandleIntent is protected,
			// hence the reflection.
			Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
			handle.invoke(Robolectric.buildService(type).create().get(), started);
			// Idling lets broadcasts and posted work settle before the next started service is
			// taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent lastCacheBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches newest first and skips STATUS_CHANGE, so the result is the last outcome
		// broadcast, such as DOWNLOADED or ERROR.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().startsWith(P + "AudioCache.broadcast.") && !sent.get(i).getAction().endsWith("STATUS_CHANGE")) {
				return sent.get(i);
			}
		}
		return null;
	}

	private void command(String action, Intent extras) throws Exception {
		// The extras intent gets the full action name, and the services the command started run
		// before this returns, so their broadcasts are already recorded.
		service.onStartCommand(extras.setAction(P + "AudioCache.action." + action), 0, 1);
		runStartedServices();
	}

	@Test
	public void downloadsDeletesAndKeepsItsMap() throws Exception {
		String uri = url("/tone.wav");
		command("DOWNLOAD", new Intent().putExtra(AudioCacheService.FromUri, uri).putExtra(AudioCacheService.Autoplay, true));
		assertEquals(P + "AudioCache.broadcast.DOWNLOADED", lastCacheBroadcast().getAction());
		// The Autoplay flag given with the request comes back on the DOWNLOADED broadcast.
		assertTrue(lastCacheBroadcast().getBooleanExtra(AudioCacheService.Autoplay, false));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(uri));
		File file = new File(service.getPath(uri));
		// 3000 bytes served, 3000 bytes stored.
		assertEquals(3000, file.length());

		// The map is saved under test_cache.dat so it can be reloaded after the delete.
		command("SAVE_CACHE", new Intent().putExtra(P + "extra.FILENAME", "test_cache.dat"));
		assertEquals(P + "AudioCache.broadcast.SAVED", lastCacheBroadcast().getAction());

		// A second request finds the file in the cache.
		command("DOWNLOAD", new Intent().putExtra(AudioCacheService.FromUri, uri));
		assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", lastCacheBroadcast().getAction());

		command("DELETE", new Intent().putExtra(AudioCacheService.FromUri, uri));
		// Deletion finishes asynchronously, so the test polls for DELETED.
		waitForDeleted();
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));

		// The saved map still holds the track as cached.
		command("LOAD_CACHE", new Intent().putExtra(P + "extra.FILENAME", "test_cache.dat"));
		assertEquals(P + "AudioCache.broadcast.LOADED", lastCacheBroadcast().getAction());
		// The reloaded map marks the uri as cached with the same path, although the file was
		// deleted: isCached follows the map.
		assertTrue(service.isCached(uri));
		assertEquals(file.getPath(), service.getPath(uri));

		// A delete still running when the service goes away finishes all the same.
		Files.write(file.toPath(), new byte[1]);
		command("DELETE", new Intent().putExtra(AudioCacheService.FromUri, uri));
		service.onDestroy();
		waitForDeleted();
		assertFalse(file.exists());
	}

	private void waitForDeleted() throws InterruptedException {
		// At most 100 rounds of 20 ms, about two seconds.
		for (int i = 0; i < 100 && !lastCacheBroadcast().getAction().endsWith("DELETED"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(P + "AudioCache.broadcast.DELETED", lastCacheBroadcast().getAction());
	}

	@Test
	public void anHtmlReplyIsAnErrorAndNothingIsStored() throws Exception {
		String uri = url("/page.wav");
		command("DOWNLOAD", new Intent().putExtra(AudioCacheService.FromUri, uri));
		Intent error = lastCacheBroadcast();
		assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
		// The ERROR broadcast names the uri in extra.FILE, and its message includes the reply's
		// content type.
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getState(uri));
		assertFalse(service.isCached(uri));
		// getPath still answers for the uri, but nothing was written there.
		assertFalse(new File(service.getPath(uri)).exists());
	}

	@Test
	public void aCacheFileNotWrittenYetLoadsAsAnEmptyMap() throws Exception {
		// setItem with a cache file name loads that map; the file was never written, yet loading
		// succeeds with an empty map.
		service.setItem("Audio313810_cache.dat");
		runStartedServices();
		assertEquals(P + "AudioCache.broadcast.LOADED", lastCacheBroadcast().getAction());
		assertFalse(service.contains(url("/tone.wav")));
	}
}
