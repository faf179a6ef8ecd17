/*
 * Sets a slider view's value from the resolved source text parsed as a double, and returns that
 * text. Unparsable text is logged and leaves the slider unchanged.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.camera.SliderView;
import se.lanteno.dynapp.content.ContentNode;

class SliderBinder implements ViewBinder {
    private static final String TAG = "c0";

    @Override
    public String bind(Context context, BindingRegistry environment, View view, ActionModel action, ContentNode content) {
        // The cast is unchecked, so any other view type throws ClassCastException.
        SliderView sliderView = (SliderView) view;
        JSONObject source = action.getSource();
        String valueStr = BindingResolver.resolveTextFromSource(context, source, content);
        if (valueStr != null) {
            try {
                sliderView.setValue(Double.parseDouble(valueStr));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Not a number: " + valueStr);
            }
        }

        // The raw text is returned even when it did not parse, and null when nothing resolved.
        return valueStr;
    }
}
