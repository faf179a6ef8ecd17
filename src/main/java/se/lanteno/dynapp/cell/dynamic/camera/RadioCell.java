/*
 * Tints a compound button from the cell theme. The config's color and selectedcolor name theme
 * colors for the unchecked and checked states. radioButton and radioButtonSelected are used when a
 * name is absent or unknown to the theme. The unchecked tint gets alpha 138 out of 255, and the
 * checked tint is fully opaque.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.core.widget.CompoundButtonCompat;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.util.ColorUtils;

public class RadioCell extends CompoundButtonCell {
    public RadioCell(Context context, JSONObject config) {
        super(context, config);
    }

    /**
     * A color name is used only when the theme knows it, so a misspelled name falls back to the
     * default instead of failing.
     */
    private int uncheckedColor(ThemeManager theme) {
        JSONObject config = getTheme();

        if (config != null) {
            String colorString = config.optString("color", null);

            if (colorString != null && theme.hasColor(colorString)) {
                return theme.getColor(colorString);
            }
        }

        return theme.getColor("radioButton");
    }

    private int checkedColor(ThemeManager theme) {
        JSONObject config = getTheme();

        if (config != null) {
            String colorString = config.optString("selectedcolor", null);

            if (colorString != null && theme.hasColor(colorString)) {
                return theme.getColor(colorString);
            }
        }

        return theme.getColor("radioButtonSelected");
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager theme) {
        super.apply(view, layoutParams, theme);

        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked},  // checked
        };
        int[] colors = new int[]{
                ColorUtils.withAlpha(uncheckedColor(theme), 138),
                ColorUtils.withAlpha(checkedColor(theme), 255)
        };

        // The view must be a CompoundButton, or this cast throws.
        CompoundButtonCompat.setButtonTintList((CompoundButton) view, new ColorStateList(states, colors));
    }
}
