/*
 * A ViewPager that keeps the last state restored into it in pendingState, a package-visible field
 * that other code reads.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo viewer's pager; pendingState holds the restored state until a page is selected.
 */
public class PhotoViewPager extends ViewPager {

	Parcelable pendingState;

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Stored before super runs, so the field is already set while the superclass applies the
		// state.
		pendingState = state;
		super.onRestoreInstanceState(state);
	}
}
