/*
 * Runs the action set by "shakeaction" and "shakeparameter" in root.json when the device is
 * shaken. The constructor creates a ShakeDetector, registers itself as its listener and loads the
 * configuration; start3() starts the sensor only if an action is configured and the ActionFilter
 * can handle it, and stop() stops it. onShake() repeats that check, vibrates, then executes the
 * action with a flag marking it as shake-triggered.
 */
package se.lanteno.dynapp.extras;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionFilter;
import se.lanteno.dynapp.ActionHandlerProvider2;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ShakeDetector;
import se.lanteno.dynapp.util.VibratorUtils;

public class ShakeActionHandler implements ShakeDetector.OnShakeListener {

    private final ShakeDetector shakeSensor;
    private final Context context;

    private String shakeAction;
    private String shakeParameter;

    private static final String TAG = "f";

    public ShakeActionHandler(Context c) {
        this.context = c;
        shakeSensor = new ShakeDetector(c);
        shakeSensor.setListener(this);
        loadShakeConfig();
    }

    private boolean isShakeActionAvailable() {
        ActionFilter actionFilter = ActionHandlerProvider2.getHandler(context);
        // shakeAction is null only when loading failed before it was assigned; a missing key
        // yields "" from optString, and canHandle then decides.
        return this.shakeAction != null && actionFilter.canHandle(context, this.shakeAction);
    }

    @Override public void onShake() {
        if (null != this.shakeAction && ActionHandlerProvider2.getHandler(this.context).canHandle(this.context, this.shakeAction)) {
            // Read as Android vibrator timings this is an immediate start, 150 ms on, 75 ms off
            // and 150 ms on, with -1 passed as the repeat argument.
            long[] shakeIndication = {0, 150, 75, 150};
            VibratorUtils.vibrate(this.context, shakeIndication, -1);

            Bundle extras = new Bundle();
            // Lets the executed action tell that it was triggered by a shake.
            extras.putBoolean("isShakeAction", true);

            Action.ActionBuilder shakeActionBuilder = new Action.ActionBuilder();
            shakeActionBuilder.setAction(this.shakeAction);
            shakeActionBuilder.setParameter(this.shakeParameter);
            shakeActionBuilder.setExtras(extras);
            shakeActionBuilder.execute(this.context);
        }
    }

    public void stop() {
        shakeSensor.stop();
    }

    /**
     * Can be called again to reload the values; if reading or parsing fails, the previous values
     * stay in place.
     */
    public void loadShakeConfig() {
        ResourceLoader resourceLoader = new ResourceLoader(context);
        try {
            JSONObject json = new JSONObject(resourceLoader.readVerifiedString("root.json"));
            this.shakeAction = json.optString("shakeaction");
            this.shakeParameter = json.optString("shakeparameter");

        } catch (Exception e) {
            Log.e(TAG, "Could not check for shake action", e);
        }
    }

    /**
     * If no usable action exists at this point the sensor is not started, so after reloading the
     * configuration start3() must be called again.
     */
    public void start3() {
        if (isShakeActionAvailable()) {
            shakeSensor.start2();
        }
    }
}
