/*
 * Holds the "inputtype" setting for a camera-backed input cell. After the base styling runs, it
 * passes that setting, with the cell's name, to the view's configure call.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public final class InputCell extends ViewConfig {

    private final String inputType;

    public InputCell(Context context, JSONObject configuration) {
        super(context, configuration);
        // A missing "inputtype" yields an empty string, not null.
        final String inputType = configuration.optString("inputtype", "");
        this.inputType = inputType;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeManager theme) {
        super.apply(view, params, theme);
        // A view that is not a CameraView gets only the base styling and skips configure, rather
        // than failing a cast.
        if (view instanceof CameraView) {
            ((CameraView) view).configure(inputType, getName());
        }
    }
}
