package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * Styled attribute sets of the app's custom views.
 */
final class ViewAttrs {

	static final class Styleable {
		/** aspectMode, heightRatio, ratioParent, widthRatio: the indices AspectRatioImageView reads. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
