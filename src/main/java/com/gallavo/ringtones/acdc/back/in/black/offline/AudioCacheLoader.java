/*
 * Runs on the IntentService worker thread: it reads the whole named file from the app's private
 * storage, parses it into a cache map and broadcasts the result, limited to this app's package.
 * Every reply carries the filename it was asked for, so a receiver can match an answer to its
 * request.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from the named file and answers LOADED with it; a file not written yet gives
 * an empty map, an unreadable one ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
				.putExtra(P + "extra.FILENAME", filename);
		AudioCacheMap cache;
		// try-with-resources closes the stream on every path, including a read failure.
		try (InputStream in = openFileInput(filename)) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// All bytes are gathered first and decoded once as UTF-8, so a multi-byte character
			// split across two 8192-byte reads stays whole.
			for (int n; (n = in.read(buffer)) != -1; ) {
				text.write(buffer, 0, n);
			}
			cache = AudioCacheMap.fromJson(text.toString("UTF-8"));
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException | JSONException e) {
			// A read or parse failure sends ERROR without a map and ends the request.
			sendBroadcast(reply.setAction(P + "AudioCacheLoader.broadcast.ERROR"));
			return;
		}
		sendBroadcast(reply.setAction(P + "AudioCacheLoader.broadcast.LOADED").putExtra(P + "extra.AUDIO_CACHE", cache));
	}
}
