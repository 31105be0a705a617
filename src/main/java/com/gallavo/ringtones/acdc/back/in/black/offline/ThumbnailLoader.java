/*
 * Loads one asset thumbnail off the main thread through the first ImageCache given to execute. It
 * then sets the thumbnail on the view only if the view is still alive and still tagged with this
 * path.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes an asset image off the main thread into the ImageCache and shows it in its view, if
 * the view still waits for that asset (its tag).
 */
public class ThumbnailLoader extends AsyncTask<ImageCache, Void, BitmapDrawable> {

	private final WeakReference<ImageView> target;
	private final String assetPath;

	public ThumbnailLoader(ImageView target, String assetPath) {
		this.target = new WeakReference<>(target);
		this.assetPath = assetPath;
	}

	@Override
	protected BitmapDrawable doInBackground(ImageCache... cache) {
		return cache[0].load(assetPath);
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		ImageView view = target.get();
		// A view reused for another asset carries another tag, so a late result never overwrites
		// it.
		if (drawable != null && view != null && assetPath.equals(view.getTag())) {
			view.setImageDrawable(drawable);
			view.setTag(null);
		}
	}
}
