/*
 * Downloads a URL to a file path on one IntentService worker thread, one request at a time.
 * Progress is reported through broadcasts to this package whose actions end in DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR and echo FromUri and ToPath. Data goes to a ".part" file that is
 * renamed to the target only after a full read, so the target never holds a partial download.
 * CANCEL intents are noted on the main thread in a shared set that the worker checks before
 * writing each chunk.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URI to a path over HTTP, one request at a time, and answers DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A reply of an unacceptable MIME type is an error and nothing is
 * stored. CANCEL stops the download of its URI.
 */
public class FileDownloader extends IntentService {

	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";
	private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = P + "FileDownloader.broadcast.";
	private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

	/**
	 * Written on the main thread and read on the worker thread, hence the synchronized set.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread even while the worker is busy, so the URI is
			// marked at once instead of waiting behind the running download.
			cancelled.add(intent.getStringExtra(AudioCacheService.FromUri));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The CANCEL intent is still queued by the superclass, and it does nothing when its turn
		// comes.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String from = intent.getStringExtra(AudioCacheService.FromUri);
		String to = intent.getStringExtra(AudioCacheService.ToPath);
		Intent reply = new Intent().putExtra(AudioCacheService.FromUri, from).putExtra(AudioCacheService.ToPath, to);
		File target = new File(to);
		// A target that already exists is not fetched unless Overwrite is set; DOWNLOADED is
		// answered at once and the Autoplay flag is echoed back.
		if (target.exists() && !intent.getBooleanExtra(AudioCacheService.Overwrite, false)) {
			send(reply.setAction(BROADCAST + "DOWNLOADED").putExtra(AudioCacheService.Autoplay,
					intent.getBooleanExtra(AudioCacheService.Autoplay, false)));
			return;
		}
		send(new Intent(reply).setAction(BROADCAST + "DOWNLOADING"));
		// For to "/c/a.mp3" the data is written to "/c/a.mp3.part".
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.AcceptHeader);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status other than 200 becomes an ERROR broadcast with the message "HTTP <code>".
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.UnacceptableMimeTypes);
			if (type != null && refused != null) {
				for (String mime : refused) {
					// This is a prefix match on the lower-cased type, e.g. refused "text/" rejects
					// "Text/HTML; charset=utf-8"; the refused entries themselves are not
					// lower-cased.
					if (type.toLowerCase().startsWith(mime)) {
						throw new IOException("Unacceptable content type " + type);
					}
				}
			}
			// A mkdirs failure is not checked here and shows up as the FileOutputStream exception
			// instead.
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// remove consumes the mark, so one CANCEL stops one download. A mark for a URI
					// that is not downloading stays and stops that URI's next download at its
					// first chunk.
					if (cancelled.remove(from)) {
						// The stream is closed before deleting the part file; the later automatic
						// close has no further effect.
						out.close();
						part.delete();
						send(reply.setAction(BROADCAST + "CANCELLED"));
						return;
					}
					out.write(buffer, 0, n);
				}
			}
			// The rename happens only after the whole body is read, so the target appears in one
			// step.
			if (!part.renameTo(target)) {
				throw new IOException("Cannot write " + to);
			}
			send(reply.setAction(BROADCAST + "DOWNLOADED").putExtra(AudioCacheService.Autoplay,
					intent.getBooleanExtra(AudioCacheService.Autoplay, false)));
		} catch (IOException | RuntimeException e) {
			// On any failure the part file is removed and nothing is stored; the message can be
			// null when the exception has none.
			part.delete();
			send(reply.setAction(BROADCAST + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void send(Intent intent) {
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}
}
