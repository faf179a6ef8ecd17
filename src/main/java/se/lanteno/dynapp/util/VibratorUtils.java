/*
 * Wraps the system vibrator service behind two checks: the device must have a vibrator, and the
 * VIBRATE permission must be granted. Each public method looks up the service from the given
 * Context on its own. The pattern and effect variants return whether a vibration was actually
 * started.
 */
package se.lanteno.dynapp.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibratorUtils {

    public static boolean canVibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		boolean hasVibrator = vibrator.hasVibrator();
		// Both conditions must hold, so a device with a vibrator but no granted permission reports
		// false.
		return hasVibrator && hasVibratePermission(context);
	}

	private static boolean hasVibratePermission(Context context) {
		String permission = Manifest.permission.VIBRATE;
    	// checkCallingOrSelfPermission counts the permission as granted if either the calling
    	// process or this app holds it.
    	return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(permission);
	}

	/**
	 * repeat is passed straight through: -1 plays the pattern once, and an index into pattern
	 * loops from that entry until cancelled. Nothing tells the caller whether it ran.
	 */
	public static void vibrate(Context context, long[] pattern, int repeat) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v.hasVibrator() && hasVibratePermission(context)) {
			v.vibrate(pattern, repeat);
			return;
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static boolean vibrateEffect(Context context, VibrationEffect effect) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v.hasVibrator() && hasVibratePermission(context)) {
			v.vibrate(effect);
			return true;
		} else {
			return false;			
		}
	}

	public static boolean vibratePattern(Context context, long[] pattern) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v.hasVibrator() && hasVibratePermission(context)) {
			// -1 means the pattern plays once with no repeat.
			v.vibrate(pattern, -1);
			return true;
		} else {
			return false;			
		}
	}

}
