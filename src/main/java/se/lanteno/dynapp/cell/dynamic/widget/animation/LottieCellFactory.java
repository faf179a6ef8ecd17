/*
 * Builds a Lottie animation view for a cell: a LottieCellConfig parses the JSON, applies its
 * playback settings to the view and may re-measure it.
 */
package se.lanteno.dynapp.cell.dynamic.widget.animation;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

/**
 * Creates an animation view configured from a JSON cell configuration.
 */
public class LottieCellFactory implements ViewFactory {

    @Override
    public View create(CellProvider ignored, final Context context, JSONObject configuration, ViewGroup root, final ViewGroup.LayoutParams layoutParams, int position) {
        final ViewConfig viewConfig = new LottieCellConfig(context, configuration);

        final LottieAnimationView view = new LottieAnimationView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // The default measure runs first; a non-null pair from the config replaces that
                // result with a second pass using those specs.
                Pair<Integer, Integer> measured = viewConfig.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (measured != null) {
                    super.onMeasure(measured.first, measured.second);
                }
            }
        };
        // apply runs right after construction, before the view is attached. If autoplay is on,
        // playback therefore starts through the config's attach listener and not inside apply.
        viewConfig.apply(view, layoutParams, ThemeManager2.getTheme(context));

        return view;
    }
}
