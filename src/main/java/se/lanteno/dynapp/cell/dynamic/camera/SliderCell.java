/*
 * Configures a SliderView from JSON. apply runs the base styling, then applies thumb and track
 * colors from the "theme" object. It then copies any "decimals", "stepvalue", "minvalue" and
 * "maxvalue" entries that are present onto the view. The raw configuration is kept in a field
 * because these keys are read at apply time, not in the constructor.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class SliderCell extends ViewConfig {
    private JSONObject configuration;

    public SliderCell(Context context, JSONObject configuration) {
        super(context, configuration);
        this.configuration = configuration;
    }

    /**
     * Reads "theme" straight from the raw configuration rather than through getTheme. Each color
     * key is optional and independent, so an absent key leaves that part of the slider unchanged.
     */
    private void applyColors(SliderView sliderView, ThemeManager themeManager) {
        final JSONObject themeConfig = configuration.optJSONObject("theme");
        if (themeConfig == null) {
            // No theme set in the json.
            return;
        }

        final String thumbColor = themeConfig.optString("thumbcolor", null);
        if (thumbColor != null) {
            sliderView.setThumbColor(themeManager.getColor(thumbColor));
        }

        final String minTrackColor = themeConfig.optString("mintrackcolor", null);
        if (minTrackColor != null) {
            sliderView.setMinTrackColor(themeManager.getColor(minTrackColor));
        }

        final String maxTrackColor = themeConfig.optString("maxtrackcolor", null);
        if (maxTrackColor != null) {
            sliderView.setMaxTrackColor(themeManager.getColor(maxTrackColor));
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, ThemeManager themeManager) {
        super.apply(view, params, themeManager);
        final SliderView sliderView = (SliderView) view;

        applyColors(sliderView, themeManager);

        // Setters run only for keys that are present, so absent keys keep the SliderView defaults
        // of 0 to 100 with step 1 and no decimals.
        if (configuration.has("decimals")) {
            sliderView.setDecimals(configuration.optInt("decimals"));
        }

        if (configuration.has("stepvalue")) {
            sliderView.setStepValue(configuration.optDouble("stepvalue"));
        }

        // optInt truncates, so a "minvalue" of 2.5 becomes 2. Each of these setters recomputes the
        // SeekBar maximum from all three fields, so their order does not change the result; for
        // example, min 0, max 10 and step 0.5 give 20 steps.
        if (configuration.has("minvalue")) {
            sliderView.setMinValue(configuration.optInt("minvalue"));
        }

        if (configuration.has("maxvalue")) {
            sliderView.setMaxValue(configuration.optInt("maxvalue"));
        }
    }
}
