/*
 * Config that adds no fields of its own to BaseCellConfig. FrameCellFactory2 uses it for frame
 * cells.
 */
package se.lanteno.dynapp.cell.dynamic.layouts;

import android.content.Context;

import org.json.JSONObject;

public class PlainCell extends BaseCellConfig {

    public PlainCell(Context context, JSONObject obj) {
        super(context, obj);
    }
}
