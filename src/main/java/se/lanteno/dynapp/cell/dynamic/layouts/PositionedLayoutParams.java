/*
 * Reads the position and margins shared by child layout params from a JSON configuration;
 * subclasses build the concrete params and call getGravity and applyMargins on them. Gravity comes
 * from a space-separated "position" string. Margins come from either a per-side object or a single
 * number, given in dp and converted to pixels.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.UiHelper;

public abstract class PositionedLayoutParams implements LayoutParamsProvider {

    private int gravity;
    private int bottomMargin;
    private int topMargin;
    private int leftMargin;
    private int rightMargin;

    public PositionedLayoutParams(Context context, JSONObject configuration) {
        this.gravity = parseGravity(configuration.optString("position"));

        // A "margin" object sets each side separately, and missing sides get 0 dp; for example
        // {"top": 8} gives only a top margin.
        JSONObject margin = configuration.optJSONObject("margin");
        if (margin != null) {
            topMargin = UiHelper.dpToPx(context, margin.optDouble("top", 0));
            bottomMargin = UiHelper.dpToPx(context, margin.optDouble("bottom", 0));
            leftMargin = UiHelper.dpToPx(context, margin.optDouble("left", 0));
            rightMargin = UiHelper.dpToPx(context, margin.optDouble("right", 0));
        } else {
            // A plain number applies to all four sides. -1 is the marker for an absent value, so
            // an explicit margin of -1 leaves every margin at 0.
            double rawMargin = configuration.optDouble("margin", -1);
            if (rawMargin != -1) {
                topMargin = bottomMargin = leftMargin = rightMargin = UiHelper.dpToPx(context, rawMargin);
            }
        }
    }

    public static int parseGravity(String value) {
        // Default gravity is top + left
        if (TextUtils.isEmpty(value)) {
            return Gravity.TOP | Gravity.LEFT;
        }

        // We can have multiple positioning rules separated by spaces:
        // - "center"
        // - "center_horizontal"
        // - "center_vertical"
        // - "top right"
        // - "bottom left"

        int gravity = 0;
        // Words are OR-ed together, so "top right" gives Gravity.TOP | Gravity.RIGHT. Unknown
        // words and the empty parts from doubled spaces are ignored, and a string made only of
        // unknown words yields 0.
        for (String part : value.split(" ")) {
            if ("top".equals(part)) {
                gravity |= Gravity.TOP;
            } else if ("bottom".equals(part)) {
                gravity |= Gravity.BOTTOM;
            } else if ("left".equals(part)) {
                gravity |= Gravity.LEFT;
            } else if ("right".equals(part)) {
                gravity |= Gravity.RIGHT;
            } else if ("center_horizontal".equals(part)) {
                gravity |= Gravity.CENTER_HORIZONTAL;
            } else if ("center_vertical".equals(part)) {
                gravity |= Gravity.CENTER_VERTICAL;
            } else if ("center".equals(part)) {
                gravity |= Gravity.CENTER;
            }
        }

        return gravity;
    }

    public int getGravity() {
        return gravity;
    }

    public void applyMargins(ViewGroup.MarginLayoutParams layoutParams) {
        // setMargins takes its arguments in the order left, top, right, bottom.
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
    }
}
