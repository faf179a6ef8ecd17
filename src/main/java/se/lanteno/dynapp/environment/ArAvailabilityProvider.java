/*
 * Reports whether ARCore can run on the device under the key env_device_ar_available, as true,
 * false or maybe, asking ArCoreApk on every read.
 */
package se.lanteno.dynapp.environment;

import android.content.Context;

import com.google.ar.core.ArCoreApk;

import java.util.Set;

import se.lanteno.dynapp.util.CollectionUtils;

public final class ArAvailabilityProvider implements EnvironmentValueSource {

    private final Set<String> keys = CollectionUtils.setOf(new String[]{"env_device_ar_available"});
    private final Context appContext;

    public ArAvailabilityProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public Set<String> getKeys() {
        return keys;
    }

    @Override
    public String getValue(String key) {
        // The key is not checked; any availability that is neither supported nor unsupported falls
        // through to maybe.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(appContext);
        if (availability.isSupported()) {
            return "true";
        }
        if (availability.isUnsupported()) {
            return "false";
        }
        return "maybe";
    }
}
