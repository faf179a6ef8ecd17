/*
 * Shared configuration for container cells. After the base view configuration is read, it resolves
 * the size marker -3 and guarantees a non-null subviews array.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.ViewConfig;

abstract class BaseCellConfig extends ViewConfig {

    private JSONArray subviews;

    BaseCellConfig(Context context, JSONObject configuration) {
        super(context, configuration);

        if (getHeight() == -3) {
            // A height marked with -3 is taken from the theme's text size
            TypedValue tv = new TypedValue();
            int[] attribute = new int[]{ android.R.attr.textSize };
            TypedArray array = context.obtainStyledAttributes(tv.data, attribute);

            // Falls back to -1 when the attribute has no value, and that -1 then becomes the
            // height.
            int param = array.getDimensionPixelSize(0, -1);
            setHeight(param);

            // The TypedArray is recycled once the value is read, as the platform requires.
            array.recycle();
        }

        // A width marked with -3 falls back to match parent
        if (getWidth() == -3) {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        this.subviews = configuration.optJSONArray("subviews");
        // A missing or non-array "subviews" value becomes an empty array, so getSubviews never
        // returns null.
        if (this.subviews == null) {
            this.subviews = new JSONArray();
        }
    }

    public JSONArray getSubviews() {
        return subviews;
    }
}
