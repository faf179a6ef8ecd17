/*
 * Colors a checkbox from the theme. apply first lets the compound-button base set the font and
 * text color, then builds a two-state tint list for the box itself. The unchecked color comes from
 * the cell theme's "color" key and the checked color from its "checkedcolor" key. Each falls back
 * to the theme colors "checkbox" and "checkboxChecked" when the cell has no theme, the key is
 * absent, or the theme manager has no color by that name.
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

public class CheckboxCell extends CompoundButtonCell
{
    public CheckboxCell(Context context, JSONObject configuration)
    {
        super(context, configuration);
    }

    /**
     * A name that hasColor rejects is ignored rather than passed on, so an unknown color name
     * still yields the "checkbox" default.
     */
    private int getDefaultColor(final ThemeManager theme)
    {
        if (this.getTheme() == null)
        {
            return theme.getColor("checkbox");
        }
        else
        {
            String color = this.getTheme().optString("color", null);
            if (color != null && theme.hasColor(color))
            {
                return theme.getColor(color);
            }
            return theme.getColor("checkbox");
        }
    }

    private int getCheckedColor(final ThemeManager theme)
    {
        if (this.getTheme() == null)
        {
            return theme.getColor("checkboxChecked");
        }
        else
        {
            final String color = this.getTheme().optString("checkedcolor", null);
            if (color != null && theme.hasColor(color))
            {
                return theme.getColor(color);
            }
            return theme.getColor("checkboxChecked");
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeManager theme)
    {
        super.apply(view, params, theme);
        // A ColorStateList picks the first state set that matches, so the negated checked state
        // selects the unchecked color and the second entry selects the checked color.
        final int[][] state = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
        int uncheckedColor = getDefaultColor(theme);
        int checkedColor = getCheckedColor(theme);
        // 0x8a is 138 of 255, a little over half opacity, while 0xff is fully opaque.
        final int[] color = {
                // Unchecked state is partly transparent, checked state opaque
                ColorUtils.withAlpha(uncheckedColor, 0x8a),
                ColorUtils.withAlpha(checkedColor, 0xff),
        };
        final ColorStateList stateList = new ColorStateList(state, color);
        // The view must be a CompoundButton or this cast throws ClassCastException.
        CompoundButtonCompat.setButtonTintList((CompoundButton) view, stateList);
    }

}
