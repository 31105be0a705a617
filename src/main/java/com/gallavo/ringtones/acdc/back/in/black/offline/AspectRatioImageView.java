/*
 * An ImageView that sizes itself to keep its drawable's proportions, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the mode bits, the ancestor id and
 * the two ratios from styled attributes. onMeasure first shrinks the available content size to
 * that ancestor bound, then derives an exact width and/or height from the drawable's intrinsic
 * size. It falls back to plain ImageView measuring when there is no drawable, no mode bit is set,
 * or the needed intrinsic size is not positive.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * When only this bit is set, the width spec is kept as given and the height is computed from
	 * it.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Stays -1 when no ratioParent attribute is given, which turns off the ancestor bound.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// mode bits: 1 = adjust width, 2 = adjust height
		final int mode = attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);
		adjustWidth = (mode & 1) == 1;
		adjustHeight = (mode & 2) == 2;
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		// The default of 1 means the full ancestor size.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specModeW = MeasureSpec.getMode(widthMeasureSpec);
		int specModeH = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		double calculatedW = specSizeW - paddingX;
		double calculatedH = specSizeH - paddingY;

		// The ancestor search is skipped when both ratios are 1, even if a parent id is set.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = getParent() instanceof View ? (View) getParent() : null;

			// Walks up the tree and stops at the first view with a matching id, or when the next
			// parent is not a View.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					double parentW = calculatedW;
					double parentH = calculatedH;

					if (lp != null) {
						// MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so the
						// ancestor's last measured size is used instead; e.g. lp.width 400,
						// widthRatio 0.5, paddingX 20 gives parentW 180.
						if (lp.width > 0) {
							parentW = (lp.width * widthRatio - paddingX);
						} else {
							parentW = (parent.getMeasuredWidth() * widthRatio - paddingX);
						}

						if (lp.height > 0) {
							parentH = (lp.height * heightRatio - paddingY);
						} else {
							parentH = (parent.getMeasuredHeight() * heightRatio - paddingY);
						}

						// The bound only shrinks the size; a bound of zero or less, as from an
						// ancestor not yet measured, is ignored.
						if (parentH > 0 && calculatedH > parentH) {
							calculatedH = parentH;
						}

						if (parentW > 0 && calculatedW > parentW) {
							calculatedW = parentW;
						}
					}
					break;
				}

				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable dr = getDrawable();

		if (dr != null) {
			if (adjustWidth && adjustHeight) {
				double dw = dr.getIntrinsicWidth();
				double dh = dr.getIntrinsicHeight();

				if (dw > 0 && dh > 0) {
					// Taking the smaller scale fits both sides; e.g. a 300x200 space and a 100x100
					// drawable give r1 3, r2 2, ratio 2, so the content is 200x200 plus padding.
					double r1 = Math.abs(calculatedW / dw);
					double r2 = Math.abs(calculatedH / dh);

					final double ratio = Math.min(r1, r2);

					// Adding .5 before the int cast rounds a non-negative value to the nearest
					// pixel.
					int nw = paddingX + (int) (dw * ratio + .5);
					int nh = paddingY + (int) (dh * ratio + .5);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size report -1, so this path leaves sizing to
					// ImageView.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double dw = dr.getIntrinsicWidth();
				double dh = dr.getIntrinsicHeight();

				if (dw > 0) {
					// E.g. calculatedW 300 with a 200x100 drawable gives a content height of 150,
					// plus paddingY.
					int nh = paddingY + ((int) (calculatedW * dh / dw + .5));

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double dw = dr.getIntrinsicWidth();
				double dh = dr.getIntrinsicHeight();

				if (dh > 0) {
					// E.g. calculatedH 150 with a 200x100 drawable gives a content width of 300,
					// plus paddingX.
					int nw = paddingX + ((int) (dw * calculatedH / dh + .5));

					super.onMeasure(MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
