/*
 * Adds the same padding on all four sides of every RecyclerView item, converted from dp to pixels
 * once when the decoration is built.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Leaves an even gap of the given size in dp between grid cells.
 */
class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	private final int halfSpacing;

	GridSpacingDecoration(Context context, float spacingDp) {
		// Each side gets half the gap, so two neighbours add up to the full spacing; e.g. 8 dp at
		// density 2 gives 16 px and 8 px per side. The outer edges get only the half.
		halfSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
				context.getResources().getDisplayMetrics()) / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
