/*
 * Styles a switch cell. After the compound-button base sets the font and text color, a ViewStyler
 * styles the SwitchCompat using the color name from the cell theme's "color" key.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewStyler;

public class TintCell extends CompoundButtonCell
{
    public TintCell(Context context, JSONObject configuration)
    {
        super(context, configuration);
    }

    private String getColorKey2()
    {
        final JSONObject config = this.getTheme();
        // Returns null when there is no theme or no "color" key, and that null is passed on to
        // styleSwitch.
        return config != null ? config.optString("color", null) : null;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeManager theme)
    {
        super.apply(view, params, theme);
        ViewStyler viewStyler = new ViewStyler(view.getContext(), theme, null);
        // The view must be a SwitchCompat, otherwise this cast throws.
        viewStyler.styleSwitch((SwitchCompat) view, getColorKey2());
    }
}
