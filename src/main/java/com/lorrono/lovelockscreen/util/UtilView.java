/*
 * Both decode methods use the same two passes. A bounds-only decode fills outWidth and outHeight,
 * calculateInSampleSize picks a power of two from those sizes, and a second decode applies it.
 */
package com.lorrono.lovelockscreen.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Unit conversions, sampled bitmap decoding and view look-ups shared by the screens.
 */
public class UtilView {

	public static float convertDpToPixel(float dp, Context context) {
		// 160 dpi is the baseline density, so at 480 dpi, 10 dp gives 10 * 480 / 160 = 30 px.
		// convertPixelsToDp inverts this.
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}

	public static float convertPixelsToDp(float px, Context context) {
		return px * 160f / context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Decodes the file at about the asked size: the largest power-of-two sample size that still
	 * leaves both sides at least reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// inJustDecodeBounds must be reset here, or the second decode would again return no bitmap
		// and only fill in the sizes.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Decodes the drawable named resName (for example "wall3"), sampled down like
	 * decodeSampledBitmapFromFile; null when there is no such drawable.
	 */
	public static Bitmap getBitmapFromResByName(String resName, Context context, int reqWidth, int reqHeight) {
		Resources res = context.getResources();
		int resId = res.getIdentifier(resName, "drawable", context.getPackageName());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Example: a 1000x800 image asked for at 300x300. Sample 2 leaves 500x400, which still
		// fits, so the size doubles. Sample 4 would give 250x200, which is too small, so the
		// result is 2. A request larger than the image leaves 1.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * The TextView that shows the Toolbar's title, or null while the Toolbar has no title.
	 */
	public static TextView getToolbarTextView(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			// The title view is found by comparing each child's text with getTitle through
			// TextUtils.equals, which also accepts null on either side.
			if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), toolbar.getTitle())) {
				return (TextView) child;
			}
		}
		return null;
	}
}
