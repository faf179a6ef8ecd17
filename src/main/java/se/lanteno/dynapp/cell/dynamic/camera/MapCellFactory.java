/*
 * Builds a map cell view from a MapCell parsed from the JSON and an anonymous MapLayout whose
 * measuring defers to the cell. The cell is applied to the layout with the context's theme before
 * the layout is returned. As a result, the cell is already the map listener when the view is
 * attached.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

public class MapCellFactory implements ViewFactory {
    @Override
    public View create(CellProvider cellProvider, Context context, JSONObject json, ViewGroup parent, ViewGroup.LayoutParams params, int type) {
        final MapCell cell = new MapCell(context, json);
        final MapLayout view = new MapLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // The first pass gives the default size. A null from the cell keeps that size;
                // otherwise the layout is measured again.
                Pair<Integer, Integer> measurements = cell.measure(this, widthMeasureSpec, heightMeasureSpec);

                if (measurements != null) {
                    // measure again with the specs the cell asks for
                    super.onMeasure(measurements.first, measurements.second);
                }
            }
        };

        cell.apply(view, params, ThemeManager2.getTheme(context));

        return view;
    }

}
