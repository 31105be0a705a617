package com.gallavo.ringtones.acdc.back.in.black.offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 keeps full colour and alpha at four bytes per pixel.
 */
public class GlideConfiguration implements a
{
	@Override
	public void a(GlideBuilder builder)
	{
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
