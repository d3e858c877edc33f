/*
 * Width and height come, in pixels, from the display metrics of the Context's resources.
 */
package com.lorrono.lovelockscreen.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class PlatformUtils {

	/**
	 * The screen size in pixels.
	 */
	public static Point getDimension(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
