/*
 * Configuration for a linear container cell. It reads the orientation from JSON and sets it on the
 * LinearLayout after the base attributes are applied.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;

public class LinearCellConfig extends BaseCellConfig {

    private final int orientation;

    /**
     * Constructs new LinearCellConfig containing the LinearLayout configuration.
     *
     * @param context       a context
     * @param configuration a subview json object
     */
    public LinearCellConfig(Context context, JSONObject configuration) {
        super(context, configuration);
        // Only the exact string "vertical" gives a vertical layout; any other value, or no value,
        // gives a horizontal one.
        this.orientation = "vertical".equals(configuration.optString("orientation", null)) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager themeManager) {
        super.apply(view, layoutParams, themeManager);

        // Any view that is not a LinearLayout is rejected with a RuntimeException, after the base
        // apply has already run on it.
        if (!(view instanceof LinearLayout)) {
            throw new RuntimeException("Can not apply " + LinearCellConfig.class.getSimpleName() + " to " + view);
        }

        ((LinearLayout) view).setOrientation(orientation);
    }
}
