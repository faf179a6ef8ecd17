/*
 * Applies one delta entry to a StoreWriter according to its operation field. DELETE removes the
 * item named by the parameters' identifier, UPDATE stores the parameters' object under that
 * identifier, and LAST records the parameters' last value as a string. Any other operation is
 * logged and skipped.
 */
package se.lanteno.dynapp.store;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to parse delta updates from the store.
 */
public class DeltaParser extends UpdateParser {

    private static final String TAG = "c";

    @Override
    public void applyEntry(final StoreWriter db, final JSONObject entry) throws JSONException {
        // A missing identifier becomes an empty string rather than an error, but a missing
        // parameters object throws here, before the try block.
        String id = entry.getJSONObject("parameters").optString("identifier", "");
        JSONObject object = null;
        try {
            if ("DELETE".equals(entry.getString("operation"))) {
                db.deleteItem(id);
            } else if ("UPDATE".equals(entry.getString("operation"))) {
                object = entry.getJSONObject("parameters").getJSONObject("object");
                db.storeDocument(id, object);
            } else if ("LAST".equals(entry.getString("operation"))) {
                db.setLast(entry.getJSONObject("parameters").get("last").toString());
            } else {
                Log.w(TAG, "Ignoring unknown type of delta operation: " + entry);
            }
        } catch (JSONException e) {
            Log.e(TAG, String.format("Failed to parse %s: '%s'", id, object), e);
            // Rethrowing after logging the identifier and any object read so far makes
            // UpdateParser.applyUpdate stop at this entry.
            throw e;
        }
    }

}
