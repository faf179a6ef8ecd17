/*
 * Config for scroll cells. It reads the orientation and enforces at most one subview.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.CellBuildException;

public class ScrollCell extends BaseCellConfig {

    private final int orientation;

    public ScrollCell(Context context, JSONObject cell) throws CellBuildException {
        super(context, cell);
        // Only the exact string "horizontal" gives a horizontal scroll. A missing key, "vertical",
        // "Horizontal" or any other value gives vertical.
        final String o = cell.optString("orientation", null);
        if ("horizontal".equals(o)) {
            orientation = LinearLayout.HORIZONTAL;
        } else {
            // Default to vertical
            orientation = LinearLayout.VERTICAL;
        }

        // Zero or one subview passes. Two subviews make the length 2 and throw CellBuildException
        // during construction.
        if (getSubviews().length() > 1) {
            throw new CellBuildException("ScrollViews can not have more then one subview");
        }
    }

    public int getOrientation() {
        return orientation;
    }
}
