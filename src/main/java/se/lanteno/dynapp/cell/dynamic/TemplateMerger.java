/*
 * Puts each top-level key and value of a template JSON object into a target object, replacing any
 * value the target already holds under that key.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateMerger {

    private final static String logTag = "m";
    private final JSONObject template;

    public TemplateMerger(JSONObject template) {
        this.template = template;
    }

    /**
     * A null template leaves root unchanged, and a key that fails to copy is logged and skipped.
     */
    public void mergeInto(JSONObject root) {
        if (template == null)
            return;
        Iterator<String> keys = template.keys();
        while (keys.hasNext()){
            String key = keys.next();
            try {
                root.put(key, template.get(key));
            } catch (JSONException e) {
                Log.e(logTag, "Could not update combined template", e);
            }
        }
    }
}
