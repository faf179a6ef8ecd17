/*
 * Shared base for cells whose view is a CompoundButton. apply runs the base ViewConfig styling,
 * then sets the button's font and text color from theme keys. Both keys resolve the same way: the
 * cell theme's "font" or "color" entry, else its "key" entry, else "tableText".
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public abstract class CompoundButtonCell extends ViewConfig {
    public CompoundButtonCell(Context context, JSONObject configuration) {
        super(context, configuration);
    }

    /**
     * Example: a theme of {"key":"header"} with no "font" entry gives "header", and no theme at
     * all gives "tableText".
     */
    protected String getFontKey() {
        JSONObject theme = getTheme();
        if (theme == null) {
            return "tableText";
        }
        String itemTextFont = theme.optString("font", null);
        if (itemTextFont != null) {
            return itemTextFont;
        }
        return theme.optString("key", "tableText");
    }

    protected String getColorKey() {
        JSONObject theme = getTheme();
        if (theme == null) {
            return "tableText";
        }
        String itemTextColor = theme.optString("color", null);
        if (itemTextColor != null) {
            return itemTextColor;
        }
        return theme.optString("key", "tableText");
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeManager themeManager) {
        super.apply(view, params, themeManager);
        // Callers must pass a CompoundButton, or this cast throws ClassCastException.
        CompoundButton button = (CompoundButton) view;
        themeManager.applyFont(button, getFontKey());
        button.setTextColor(themeManager.getColor(getColorKey()));
    }
}
