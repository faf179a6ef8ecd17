package se.lanteno.dynapp.util;

import android.content.Context;

public class DisplayUtils {

	/**
	 * The screen density as the scale of image variants named name@Nx.ext, rounded up: 1 at
	 * 160 dpi, 2 at 240 and 320 dpi, 3 at 420 and 480 dpi.
	 */
	public static int getDensityBucket(Context context) {
		return (int) Math.ceil(context.getResources().getDisplayMetrics().density);
	}
}
