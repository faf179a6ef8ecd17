/*
 * Resolves a source to text and applies theme-related attributes through the ViewConfig stored on
 * the view under the cell-config tag. "background", "actioncolor" and any attribute starting with
 * "border" update the config and redraw the background with the current theme. "clickable" toggles
 * the configured clickability. A view without a config is left alone, but the resolved text is
 * still returned so that subclasses can handle their own attributes after calling super.bind.
 */
package se.lanteno.dynapp.binder.attribute;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

public class BaseAttributeBinder implements AttributeBinder {

    // Applies theme changes to view
    @Override
    public String bind(View view, String attribute, JSONObject source, ContentNode node) {
        String resolvedValue = BindingResolver.resolveTextFromSource(view.getContext(), source, node);

        ViewConfig config = (ViewConfig) view.getTag(ViewIds.cellConfig);
        if(config != null) {
            if("background".equals(attribute) || "actioncolor".equals(attribute)) {
                applyTheme(config, view, attribute, resolvedValue);
            } else if (attribute != null && attribute.startsWith("border")) {
                applyBorder(config, view, attribute, resolvedValue);
            } else if ("clickable".equals(attribute)) {
                // A null value counts as not clickable, and parseBoolean is true only for "true"
                // in any letter case.
                boolean clickable = resolvedValue != null ? Boolean.parseBoolean(resolvedValue) : false;
                applyClickable(config, view, clickable);
            }
        }
        return resolvedValue;
    }

    /**
     * Protected so subclasses can route their own themed attributes here. If storing the value
     * throws JSONException, the error is logged and the background is not redrawn.
     */
    protected void applyTheme(ViewConfig config, View view, String attribute, String resolvedValue) {
        try {
            config.putThemeValue(attribute, resolvedValue);
            config.applyBackground(view, ThemeManager2.getTheme(view.getContext()));
        } catch (JSONException e) {
            Timber.e(e, "Could not update theme attribute: " + attribute);
        }
    }

    private void applyBorder(ViewConfig config, View view, String attribute, String resolvedValue) {
        String borderAtt = attribute.substring("border".length());

        try {
            config.putBorderValue(borderAtt, resolvedValue);
            config.applyBackground(view, ThemeManager2.getTheme(view.getContext()));
        } catch (JSONException e) {
            Timber.e(e, "Could not update border attribute: " + borderAtt);
        }
    }

    private void applyClickable(ViewConfig config, View view, boolean clickable) {
        config.setClickable(clickable);
        config.applyClickable(view);

    }
}
