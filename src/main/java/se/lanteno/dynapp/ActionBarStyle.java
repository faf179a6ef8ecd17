package se.lanteno.dynapp;

import org.json.JSONObject;

/**
 * How a screen shows its action bar, from the "actionbarstyle" of its theme settings.
 */
public enum ActionBarStyle {
    DEFAULT,
    HIDDEN;

    /**
     * "hidden" gives HIDDEN; anything else, a missing key or null settings give DEFAULT.
     */
    public static ActionBarStyle fromJson(JSONObject settings) {
        if (settings != null && "hidden".equalsIgnoreCase(settings.optString("actionbarstyle"))) {
            return HIDDEN;
        }
        return DEFAULT;
    }
}
