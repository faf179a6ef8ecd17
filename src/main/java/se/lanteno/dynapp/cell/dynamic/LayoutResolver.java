package se.lanteno.dynapp.cell.dynamic;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.util.JsonUtils;

/**
 * Helper class that transforms a layout file into a single layout.
 * This will resolve any subviews that refers to remote layout.
 */
public class LayoutResolver {
    private static final String TAG = "e";

    private final LayoutCache loader;
    private final Map<String, TemplateMerger> classes;
    /**
     * Read on every resolve, so constants added to this map later are seen.
     */
    private final Map<String, Double> constants;

    public LayoutResolver(LayoutCache loader,
                          Map<String, TemplateMerger> classes,
                          Map<String,Double> constants) {
        this.loader = loader;
        this.classes = classes;
        this.constants = constants;
    }

    /**
     * Names in "class" are split on single spaces and merged in order into one object, which is
     * then merged with the cell. Unknown names are logged and skipped. Example: "class": "card
     * dark".
     */
    private JSONObject applyClasses(JSONObject cell) {
        // Cell have no class
        String className = cell.optString("class", null);
        if (TextUtils.isEmpty(className)) {
            return cell;
        }

        // Allow multiple classes to be applied
        String[] appliedClasses = className.split(" ");
        JSONObject combined = new JSONObject();
        for (String c : appliedClasses) {
            TemplateMerger clazz = classes.get(c);
            if (clazz == null) {
                Log.w(TAG, "No class defined for " + c);
            } else {
                // Build a final json object that can easily be merged with the cell
                clazz.mergeInto(combined);
            }
        }

        return JsonUtils.merge(cell, combined);
    }

    /**
     * Changes the cell in place. The caller keeps using the same object.
     */
    private JSONObject resolveSpacing(JSONObject cell) {
        applyConstants(cell, "padding");
        applyConstants(cell, "margin");

        return cell;
    }

    /**
     * A value naming a constant is replaced by its number. For example, "padding": {"top": "gap"}
     * with gap = 12 becomes 12.0. Other values stay as they are.
     */
    private void applyConstants(JSONObject cell, String key) {
        if (!cell.has(key)) {
            return;
        }
        JSONObject obj = cell.optJSONObject(key);
        try {
            if (obj != null) {
                Iterator<String> keys = obj.keys();
                while(keys.hasNext()) {
                    String subKey = keys.next();
                    String val = obj.getString(subKey);
                    if (constants.containsKey(val)) {
                        obj.put(subKey, constants.get(val));
                    }
                }
                cell.put(key, obj);
            } else {
                String val = cell.getString(key);
                if (constants.containsKey(val)) {
                    cell.put(key, constants.get(val));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not apply constants to " + key);
        }
    }

    /**
     * Find all keys in the JSON map that ends with the string
     * <b>subviews</b>. Any such key is a list of subviews that
     * we have to resolve.
     *
     * @param cell JSON object
     * @return set of keys
     */
    private static Set<String> findSubviewKeys(JSONObject cell) {
        Set<String> subviews = new HashSet<>();
        Iterator<String> it = cell.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Matches "subviews" itself and any key ending in it.
            if (key.endsWith("subviews")) {
                subviews.add(key);
            }
        }
        return subviews;
    }


    /**
     * Transform a layout with import sections to a configuration
     * without them. This will also resolve any classes and spacing.
     *
     * @param cell Cell configuration
     * @return A json object with sub views replacements
     */
    public JSONObject resolve(JSONObject cell, boolean isTablet)
            throws CellBuildException {



        // Tablet overrides are applied before Android ones, so Android values are merged last.
        if (isTablet) {
            JSONObject override = cell.optJSONObject("tablet");
            if (override != null) {
               cell = JsonUtils.merge(override, cell);
            }
        }

        JSONObject override = cell.optJSONObject("android");
        if (override != null) {
            cell = JsonUtils.merge(override, cell);
        }

        // Resolve imports
        if ("import".equals(cell.optString("type"))) {
            // An import replaces the whole cell with the loaded layout. The imported layout's own
            // tablet and android sections are not merged here.
            try {
                Log.d(TAG, "Importing: " + cell.optString("layout"));
                cell = loader.getLayout(cell.optString("layout"));
            } catch (LayoutException e) {
                throw new CellBuildException("Could not import layout", e);
            }
        }

        // Apply class styles
        JSONObject changed = applyClasses(cell);

        // Resolve padding/margins
        resolveSpacing(changed);

        // Subviews needs to be resolved as well
        Set<String> subviews = findSubviewKeys(changed);

        for (String subviewKey : subviews) {
            JSONArray elements = changed.optJSONArray(subviewKey);
            if (elements != null) {
                JSONArray newElements = new JSONArray();
                for (int i = 0; i < elements.length(); i++) {

                    try {
                        JSONObject element = elements.getJSONObject(i);
                        // Nested elements resolve recursively. A nested CellBuildException fails
                        // the whole cell, while non-object entries are logged and dropped.
                        newElements.put(resolve(element, isTablet));
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to resolve subview", e);
                    }
                }
                // Replace the subviews with the resolved ones
                try {
                    changed.put(subviewKey, newElements);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to update subviews", e);
                }
            }
        }

        return changed;
    }

}
