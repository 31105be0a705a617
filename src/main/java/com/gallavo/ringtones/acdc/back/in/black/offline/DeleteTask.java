/*
 * Deletes one file path on an AsyncTask background thread and hands the boolean result to a
 * callback on the main thread.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it
 * went.
 */
class DeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; File.delete also returns false for a missing file or a
		// non-empty directory.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The callback runs on the main thread.
		callback.onDeleteResult(success);
	}
}
