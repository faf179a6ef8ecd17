package se.lanteno.dynapp.util;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * The color with its alpha replaced, 0 (transparent) to 255 (opaque).
	 */
	public static int withAlpha(int color, int alpha) {
		return androidx.core.graphics.ColorUtils.setAlphaComponent(color, alpha);
	}

	/**
	 * Light colors (relative luminance above one half) need dark content on top of them.
	 */
	public static boolean isLight(int color) {
		return androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5;
	}

	/**
	 * Lowers the brightness (HSV value) by the given fraction, e.g. 0.1 gives 90% of it. The alpha
	 * is kept.
	 */
	public static int darken(int color, float fraction) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 1f - fraction;
		return Color.HSVToColor(Color.alpha(color), hsv);
	}
}
