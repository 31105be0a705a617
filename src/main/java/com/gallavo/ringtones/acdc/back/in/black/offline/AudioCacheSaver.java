/*
 * Saves an AudioCacheMap passed in the intent as UTF-8 JSON into a private app file on the
 * IntentService worker thread. It then broadcasts, only to this package, an action ending in SAVED
 * or ERROR that carries the file name back.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a cache map to the named file in the app's files dir and answers SAVED or ERROR, with
 * the file name.
 */
public class AudioCacheSaver extends IntentService {

	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(P + "extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
		String result = "SAVED";
		// Any failure, including a null cache extra that makes toJson throw, only switches the
		// result to ERROR, so a reply is always sent.
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			out.write(cache.toJson().getBytes("UTF-8"));
		} catch (IOException | JSONException | RuntimeException e) {
			result = "ERROR";
		}
		// The FILENAME extra lets a receiver tell apart replies for different files.
		sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
				.setPackage(getPackageName()).putExtra(P + "extra.FILENAME", filename));
	}
}
