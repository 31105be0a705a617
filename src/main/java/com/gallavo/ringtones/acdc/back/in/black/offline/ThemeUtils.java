/*
 * Reads colours from themes for the music controls, and derives active and inactive variants from
 * a text colour by changing only its alpha byte.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the current theme and of the toolbar theme, for the music controls.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, 0 when it is not set. */
	static int resolveResourceAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// value.resourceId is 0 when the attribute holds a raw value instead of a resource
		// reference.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary text colour of a theme style. */
	static int resolveThemeStyle(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
		// Falls back to white when the style has no textColorPrimary.
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** The colour of active controls: the text colour, opaque. */
	static int getActiveColor(int textColor) {
		// Forces full alpha, so 0x80FFFFFF becomes 0xFFFFFFFF.
		return textColor | 0xFF000000;
	}

	/** The colour of inactive controls: the text colour at about half strength. */
	static int getInactiveColor(int textColor, int activeColor) {
		// Keeps the RGB bytes and sets alpha to 0x8A, so 0xFF202020 becomes 0x8A202020.
		return (textColor & 0x00FFFFFF) | 0x8A000000;
	}

	/** The colour a theme attribute gives. */
	static int resolveColorAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A resource reference is looked up in the resources; otherwise value.data is taken as the
		// colour itself. An attribute that does not resolve leaves both at 0, so the result is 0.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}
}
