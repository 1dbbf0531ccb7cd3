package com.norvibex.lanvodex.ImageControl;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.palette.graphics.Palette;

import com.norvibex.lanvodex.Utils.BlurBuilder;
import com.squareup.picasso.Transformation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A Picasso transformation that records a Palette for each bitmap and returns the bitmap
 * unchanged.
 */
class PaletteTransformation implements Transformation {
	/**
	 * Weak keys let a palette be dropped once its bitmap is no longer referenced.
	 */
	static final Map<Bitmap, Palette> CACHE =
			new WeakHashMap<Bitmap, Palette>();

	private final Context context;
	private boolean isBlurFallback;

	PaletteTransformation(Context context,boolean isBlurFallback) {
		this.context = context;
		this.isBlurFallback=isBlurFallback;
	}

	PaletteTransformation(Context context) {
		this.context = context;
		isBlurFallback=false;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// When blur fallback is on and blur is supported, no palette is made.
		if(!isBlurFallback || !BlurBuilder.isBlurSupported(context)){
			Palette palette = Palette.from(source).generate();
			CACHE.put(source, palette);
		}
		return source;
	}

	@Override
	public String key() {
		return "palette-transformation";
	}
}
