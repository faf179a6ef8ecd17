/*
 * Records which groups have been confirmed, in a lazily created process-wide instance that mirrors
 * a shared-preferences file. The constructor reads every stored entry into a map once. confirm
 * writes to that map and to the preferences, while isConfirmed reads only the map. Callers go
 * through the two static methods, which create the instance on first use.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps track of confirmed groups, persisted in shared preferences.
 */
public class ConfirmedGroups {

    private final Context context;
    /**
     * Filled from the preferences' getAll. Any key present counts as confirmed, and the stored
     * value is not inspected.
     */
    private final Map<String, Object> confirmedGroups;
    private static ConfirmedGroups instance;

    private ConfirmedGroups(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("confirmed_groups_preference", 0);
        @SuppressWarnings("unchecked")
        Map<String, Object> groups = (Map<String, Object>) pref.getAll();
        confirmedGroups = groups;
    }

    public static void markConfirmed(Context context, String cookieGroup) {
        getInstance(context).confirm(cookieGroup);
    }

    private void confirm(String cookieGroup) {
        confirmedGroups.put(cookieGroup, true);
        SharedPreferences pref = context.getSharedPreferences("confirmed_groups_preference",
                Context.MODE_PRIVATE);
        pref.edit().putBoolean(cookieGroup, true).apply();
    }

    /**
     * Synchronized so concurrent first calls build only one instance. The context passed on later
     * calls is ignored.
     */
    private synchronized static ConfirmedGroups getInstance(Context context) {
        if (null == instance) {
            instance = new ConfirmedGroups(context);
        }

        return instance;
    }

    public static boolean isConfirmed(Context context, String group) {
        return getInstance(context).hasConfirmed(group);
    }

    private boolean hasConfirmed(String group) {
        // Presence check only: any non-null value under the group key means confirmed.
        return confirmedGroups.get(group) != null;
    }
}
