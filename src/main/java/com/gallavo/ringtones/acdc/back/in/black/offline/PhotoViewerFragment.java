/*
 * Builds one page of the photo viewer from its arguments: the image at an asset path fetched
 * through an ImageCache, plus a title and a caption whose visibility is kept in the arguments.
 * newInstance puts the values into a Bundle so they survive recreation, while the cache is a plain
 * field and is looked up again when it is missing.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo with its title and caption. A long press on the photo
 * opens the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {

	/**
	 * Not part of the arguments, so it is null after the system recreates the fragment;
	 * onCreateView then falls back to the shared instance.
	 */
	private ImageCache imageCache;
	private View captionView;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
			boolean captionVisible, ImageCache imageCache) {
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString("assetPath", assetPath);
		args.putString("title", title);
		args.putString("caption", caption);
		args.putBoolean("captionVisible", captionVisible);
		fragment.setArguments(args);
		fragment.imageCache = imageCache;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.photo_page, container, false);
		ImageView photo = (ImageView) view.findViewById(R.id.photo);
		String assetPath = args.getString("assetPath");
		if (imageCache == null) {
			imageCache = ImageCache.getInstance(inflater.getContext());
		}
		// The view carries its asset path as a tag while the ThumbnailLoader may still deliver the
		// image; when the cache returns a bitmap at once, it is shown and the tag is cleared.
		photo.setTag(assetPath);
		BitmapDrawable bitmap = imageCache.getBitmap(assetPath, new ThumbnailLoader(photo, assetPath));
		if (bitmap != null) {
			photo.setImageDrawable(bitmap);
			photo.setTag(null);
		}
		// Registered with the activity, so the long-press menu is built by the activity's
		// onCreateContextMenu.
		getActivity().registerForContextMenu(photo);
		((TextView) view.findViewById(R.id.title_text)).setText(args.getString("title"));
		((TextView) view.findViewById(R.id.caption_text)).setText(args.getString("caption"));
		captionView = view.findViewById(R.id.caption);
		captionView.setVisibility(args.getBoolean("captionVisible") ? View.VISIBLE : View.GONE);
		return view;
	}

	/** Shows or hides the caption; a total rebind (the current page) fades it in. */
	public void setCaptionVisible(boolean visible, boolean totalRebind) {
		// Written to the arguments first, so a view created later, for example when the pager
		// rebuilds this page, starts with the new visibility.
		getArguments().putBoolean("captionVisible", visible);
		// captionView stays null until onCreateView has run, and then only the arguments change.
		if (captionView != null) {
			captionView.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible && totalRebind) {
				// Posted so the fade starts on a later pass of the view's message queue, after the
				// visibility change has been applied.
				captionView.post(new AnimationStarter(captionView,
						AnimationUtils.loadAnimation(captionView.getContext(), android.R.anim.fade_in)));
			}
		}
	}
}
