package se.lanteno.dynapp.statistics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small mapped transfer object for building multiple actions into one JSON
 * document with appended platform.
 */
public class ActionBatch {
    /**
     * Log tag for this class.
     */
    private static final String TAG = "c";

    private final JSONArray actions;
    private final Long ids[];

    /**
     * The ids must match the rows whose actions are in the array, because removeSent deletes by
     * these ids.
     */
    public ActionBatch(JSONArray actions, Long[] ids) {
        this.actions = actions;
        this.ids = ids;
    }

    public static String platform() {

        // Reports "blackberry" when os.name is "qnx"; all other systems report "android".
        if ("qnx".equals(System.getProperty("os.name"))) {
            return "blackberry";
        }
        return "android";
    }

    /**
     * Returns "Unknown" when context is null or the package cannot be found.
     */
    private String appVersion(Context context) {
        String version = "Unknown";
        if (context != null) {
            try {
                version = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Could not resolve version name");
            }
        }
        return version;
    }

    /**
     * Ids of all actions represented in this batch
     * 
     * @return Ids
     */
    protected Long[] getIds() {
        return this.ids;
    }

    /**
     * Check if this batch contains any actions
     * 
     * @return true if it contains no actions
     */
    private boolean isEmpty() {
        // Emptiness is judged by ids, not actions. A batch whose rows all failed to serialize
        // still counts as non-empty.
        return ids == null || ids.length <= 0;
    }

    /**
     * Returns null for an empty batch, so callers must check before sending. If a put fails, the
     * object is returned with only the fields added so far.
     */
    public JSONObject toJson(Context context) {
        if (isEmpty()) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("actions", actions);
            json.put("platform", platform());
            json.put("appversion", appVersion(context));
            json.put("platformversion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Log.e(TAG, "Could not add actions");
        }

        return json;
    }
}
