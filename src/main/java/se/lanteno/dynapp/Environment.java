package se.lanteno.dynapp;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.environment.EnvironmentRegistry;
import se.lanteno.dynapp.util.ViewUtils;

/**
 * The values "lookup" bindings fall back to: values put by the app (e.g.
 * env_device_internet_available) and by set-environment-variable, then the values of the sources
 * registered with EnvironmentRegistry (env_device_time, env_locale_*...).
 */
public class Environment {

    private static Environment instance;

    private final Map<String, String> values = new HashMap<>();

    public static synchronized Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    public static boolean isTablet(Context context) {
        return ViewUtils.isTablet(context);
    }

    /**
     * The value put under the key, else the registered source's value, else null.
     */
    public synchronized String get(String key) {
        String value = values.get(key);
        return value != null ? value : EnvironmentRegistry.getInstance().getValue(key);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Sets a value from the app definition; a null value removes it. Returns whether the value
     * changed.
     */
    public synchronized boolean putUserValue(String key, String value) {
        String old = values.get(key);
        put(key, value);
        return !TextUtils.equals(old, value);
    }
}
