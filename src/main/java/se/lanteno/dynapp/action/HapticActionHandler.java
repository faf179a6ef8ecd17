/*
 * Plays a short vibration for the "haptic" action and picks its shape from the parameter. The
 * named shapes are "success", "warning", "error", "heavy" and "medium", and anything else gets a
 * light tap. From API 26 (O) on it builds VibrationEffects with amplitude; older versions fall
 * back to on/off timing patterns. The result is whatever VibratorUtils reports.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.VibratorUtils;

public class HapticActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = CollectionUtils.setOf("haptic");

    @Override
    protected boolean handleAction(Context context, Action action) {
        // A null or unknown parameter matches none of the names below and falls through to the
        // light default.
        String type = action.getParameter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect;

            if ("success".equals(type)) {
                // Waveform timings are milliseconds that alternate off and on, starting with off:
                // 0 wait, 10 on, 100 off, 10 on. The -1 means no repeat.
                effect = VibrationEffect.createWaveform(new long[] {0, 10, 100, 10}, -1);
            } else if ("warning".equals(type)) {
                effect = VibrationEffect.createWaveform(new long[] {0, 15, 100, 10}, -1);
            } else if ("error".equals(type)) {
                effect = VibrationEffect.createWaveform(new long[] {0, 10, 100, 10, 100, 20}, -1);
            } else if ("heavy".equals(type)) {
                // A 15 ms one-shot; amplitude runs from 1 to 255, so heavy, medium and the default
                // are full, about half and about a quarter strength.
                effect = VibrationEffect.createOneShot(15, 255);
            } else if ("medium".equals(type)) {
                effect = VibrationEffect.createOneShot(15, 128);
            } else {
                effect = VibrationEffect.createOneShot(15, 64);
            }

            return VibratorUtils.vibrateEffect(context, effect);
        } else {
            // Without amplitude control, strength is shown by pulse length instead, for example
            // heavy is 40 ms against 20 ms for the default.
            long[] pattern;
            if ("success".equals(type)) {
                pattern = new long[] {0, 20, 100, 20};
            } else if ("warning".equals(type)) {
                pattern = new long[] {0, 40, 100, 20};
            } else if ("error".equals(type)) {
                pattern = new long[] {0, 20, 100, 20, 100, 60};
            } else if ("heavy".equals(type)) {
                pattern = new long[] {0, 40};
            } else if ("medium".equals(type)) {
                pattern = new long[] {0, 30};
            } else {
                pattern = new long[] {0, 20};
            }
            return VibratorUtils.vibratePattern(context, pattern);
        }
    }

    @Override
    public Set<String> getActionNames() {
        return actionNames;
    }

    @Override
    public boolean canHandle(Context context, String actionName) {
        // Handles only its own action names, and only when the device has a vibrator.
        return actionNames.contains(actionName) && VibratorUtils.canVibrate(context);
    }
}
