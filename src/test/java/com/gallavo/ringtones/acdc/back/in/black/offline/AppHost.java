/*
 * Test fixture that wires the app's real AudioService and AudioCacheService into Robolectric: bind
 * intents return their binders, and the media shadows give every source a one-second duration and
 * an artist tag. pump acts as the system by delivering started service intents. Tests build one
 * AppHost before their screens, so the shadows and bindings exist when the screens bind, and they
 * call pump after each action that starts a service.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the screen tests: the app's real services stand behind bindService and
 * startService, external storage is mounted, every player data source plays for a second and
 * every asset reads as "asset" (whose artist tag is "Test Artist").
 */
final class AppHost {

	/**
	 * Package prefix used to build action and extra names.
	 */
	static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

	AppHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay, which the screens
		// show as "0:01".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Every file-descriptor source becomes the data source "asset", so the single metadata
		// entry below serves all assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		ComponentName audioName = new ComponentName(app, AudioService.class);
		// Binding with either action returns the audio service's binder.
		for (String action : new String[]{"audio.action.START", "audio.action.PLAY"}) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(P + action, null, app, AudioService.class), audioName, audio.onBind(null));
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/**
	 * Hands every started service intent to its service, as the system would, and idles. The
	 * host records a bind as a start too: a bind intent (no action) is not delivered.
	 */
	void pump() throws Exception {
		// onHandleIntent is protected, so reflection lets pump run an IntentService's work
		// synchronously on the test thread.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent started;
		// Idling first runs posted work that may still start services.
		idle();
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(started.getComponent().getClassName());
			// The cache service's bind intent has no action but is recorded as a start too;
			// requiring an action keeps that bind from being handled as a command.
			if (type == AudioService.class) {
				audio.onStartCommand(started, 0, 1);
			} else if (type == AudioCacheService.class && started.getAction() != null) {
				cache.onStartCommand(started, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// Each intent gets a freshly created IntentService instance.
				Service service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
				handle.invoke(service, started);
			}
			// Idling after each delivery lets any services it starts join the queue before the
			// next poll.
			idle();
		}
	}

	/** Waits for the track info dialog (the one with a title row) and returns it. */
	static Dialog trackInfoDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** A stream server on loopback whose statistics page (7.html) answers with the given body. */
	static HttpServer statsServer(String body) throws IOException {
		// Port 0 takes a free port; callers read it back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, letting background tasks finish. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 10 ms, about three seconds, before the assertion fails.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not met");
		}
	}
}
