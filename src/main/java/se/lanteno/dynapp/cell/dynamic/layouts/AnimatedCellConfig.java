/*
 * Parses the configuration of a state-switching frame cell. On top of the base size and subview
 * handling, it reads an animation setting and collects each extra subview array whose key ends in
 * "subviews". apply hands the animation setting to a StateContainer, and the two getters let a
 * factory fill one child container per collected key.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import timber.log.Timber;

public class AnimatedCellConfig extends BaseCellConfig {

    /**
     * Keyed by the full configuration key, e.g. "loadingsubviews"; the plain "subviews" array is
     * kept by the base class instead.
     */
    private final Map<String, JSONArray> subviewsByKey = new HashMap<>();
    private final JSONArray animations;
    private final String animation;

    /**
     * Creates a new AnimatedCellConfig.
     *
     * @param context       a context
     * @param configuration a subview json object
     */
    public AnimatedCellConfig(Context context, JSONObject configuration) {
        super(context, configuration);

        animations = configuration.optJSONArray("animations");
        // An "animations" array takes priority: when it is present, the single "animation" string
        // is ignored and the field stays null.
        if (animations == null) {
            animation = configuration.optString("animation", null);
        } else {
            animation = null;
        }

        // Parse out any arrays with subviews
        Iterator<String> iterator = configuration.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Matches keys such as "loadingsubviews" but skips the plain "subviews" key; a
            // matching key whose value is not an array is logged and skipped.
            if (key.endsWith("subviews") && !key.equals("subviews")) {
                try {
                    subviewsByKey.put(key, configuration.getJSONArray(key));
                } catch (JSONException e) {
                    Timber.e("Could not resolve subview array for key: " + key + " in configuration:\n" + configuration);
                }
            }
        }

        // Adds an empty loading entry when the configuration has none, so
        // getSubviewsFor("loadingsubviews") never returns null and callers can rely on that key
        // being present.
        if (!subviewsByKey.containsKey("loadingsubviews")) {
            subviewsByKey.put("loadingsubviews", new JSONArray());
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager themeManager) {
        super.apply(view, layoutParams, themeManager);

        // This check runs after the base apply, so a view of the wrong type fails only after the
        // common attributes have already been set on it.
        if (!(view instanceof StateContainer)) {
            throw new RuntimeException("Can not apply " + AnimatedCellConfig.class + " to " + view.getClass().getSimpleName());
        }

        // We apply configuration that needs to be parsed in animation format
        StateContainer stateContainer = (StateContainer) view;
        // Either value can be null: animations when the array is absent, animation when the array
        // is present or no string is given.
        stateContainer.setAnimationConfig(this.animations);
        stateContainer.setAnimationType(this.animation);
    }

    public JSONArray getSubviewsFor(String key) {
        return subviewsByKey.get(key);
    }

    public Set<String> getSubviewKeys() {
        return subviewsByKey.keySet();
    }

}
