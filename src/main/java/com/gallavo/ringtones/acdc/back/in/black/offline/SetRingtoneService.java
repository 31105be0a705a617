/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its asset
 * folder and a RingtoneManager type from the extras, writes the audio through addToMediaStore and
 * makes the new entry the default for that type. Every request ends in exactly one broadcast, sent
 * only to this package.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type: copies it to the public folder of
 * that type, adds it to MediaStore and sets it. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix of every extra key and result action, for example P + "AUDIO_ITEM"; senders and
	 * receivers must build the same strings.
	 */
	private static final String P = "com.gallavo.ringtones.acdc.back.in.black.offline.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent != null ? intent.<AudioItem>getParcelableExtra(P + "AUDIO_ITEM") : null;
		// Starts as ERROR and changes only after the default has been set, so a live stream, a
		// missing item and any exception all answer ERROR.
		String result = P + "ERROR";
		if (item != null && !item.type.isLiveStream()) {
			String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
			// With no type extra, the track becomes the phone ringtone.
			int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			try {
				Uri uri = addToMediaStore(item, folder, type);
				if (uri != null) {
					// A null uri from the insert skips this step and leaves the result as ERROR.
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = P + "RINGTONE_SET";
				}
			} catch (IOException | RuntimeException e) {
				// IOExceptions from asset or URL reads and runtime failures are logged here, so
				// the broadcast below is always sent.
				e.printStackTrace();
			}
		}
		// setPackage limits delivery to receivers in this app.
		sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}

	/**
	 * Adds the track to MediaStore in the public folder of its type and copies its bytes there:
	 * from API 29 through the MediaStore entry, before that as a file the entry points at.
	 */
	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm types get their own public folders; every other type value goes
		// to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// Only the last path segment names the file, so a/b/song.mp3 becomes song.mp3 and tracks
		// with the same name in different folders share a file name.
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// Only a lowercase .wav ending counts as WAV; every other name, .WAV included, is declared
		// as MPEG audio.
		values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
		// Exactly one of the three flags is true for each of the three named types, and none is
		// true for any other type value.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		File file = null;
		// From API 29 the store places the file by RELATIVE_PATH and the bytes go through
		// openOutputStream; before that, DATA holds the file path and the file is written
		// directly.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// If the folder cannot be made, opening the file below throws IOException and the
			// request answers ERROR.
			dir.mkdirs();
			file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}
		// Asset tracks are looked up under the folder extra when it is non-empty, so folder tones
		// and uri a.mp3 give tones/a.mp3; other tracks are read from their uri as a URL. The
		// source is opened before the insert, so a source that cannot be opened adds no MediaStore
		// row.
		try (InputStream in = item.isAsset()
				? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream()) {
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			// Returned only after the output stream has been written and closed.
			return uri;
		}
	}
}
