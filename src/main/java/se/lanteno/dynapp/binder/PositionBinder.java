/*
 * Reads a bound text value and applies it to a ScrollableCell, then passes it an optional "config"
 * string resolved against the same model. A value starting with "[" is parsed as a JSON array of
 * positions. Otherwise a value containing a comma is split into x and y scroll coordinates. The
 * raw resolved value is returned whichever branch ran.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.ScrollableCell;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonArrayNode;

public class PositionBinder implements ViewBinder {

    private static final String TAG = PositionBinder.class.getSimpleName();


    @Override
    public String bind(Context context, BindingRegistry bindingRegistry, View view, ActionModel data, ContentNode model) {

        String value = BindingResolver.resolveTextFromSource(context, data.getSource(), model);
        // Example: "10.5,20" scrolls to x=10.5, y=20. Only the first comma splits, so "1,2,3"
        // leaves "2,3" as y, which fails to parse and is logged.
        if (value != null && value.startsWith("[")) {
            try {
                JsonArrayNode positions = new JsonArrayNode(new JSONArray(value));
                // The cast is outside the catch, so a view that is not a ScrollableCell throws
                // ClassCastException.
                ScrollableCell cell = (ScrollableCell) view;
                cell.setPositionList(positions);
            } catch (JSONException e) {
                Log.e(TAG, "Could not resolve positions", e);
            }
        } else if (value != null && value.contains(",")) {
            int commaIndex = value.indexOf(",");
            String xString = value.substring(0, commaIndex);
            String yString = value.substring(commaIndex + 1, value.length());

            try {
                double x = Double.parseDouble(xString);
                double y = Double.parseDouble(yString);
                ((ScrollableCell) view).scrollTo(x, y);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not bind position to view", e);
            }
        }

        String config  = data.getSource().optString("config");
        // optString returns an empty string rather than null for a missing key, so this branch
        // runs on every bind.
        if(config != null) {
            String resolvedConfig = BindingResolver.resolveTextFromString(context, config, model);
            ((ScrollableCell) view).setConfig(resolvedConfig);
        }

        return value;
    }
}
