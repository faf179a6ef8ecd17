/*
 * Builds a CellCollectionView for a grid cell: a GridLayoutConfig parsed from the attributes sets
 * orientation, rows, columns and spacing on the view, and also gets a second say in how it is
 * measured.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

/**
 * Creates a collection view laid out in rows and columns from its configuration
 */
public class GridCellFactory implements ViewFactory {

    @Override
    public View create(CellProvider provider, final Context context, JSONObject attributes, ViewGroup parent, ViewGroup.LayoutParams params, int orientation) {
        final GridLayoutConfig layoutConfig = new GridLayoutConfig(context, attributes);

        CellCollectionView collectionView = new CellCollectionView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The view is measured normally first; if the config returns adjusted measure
                // specs it is measured again with them, otherwise the first result stands.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                final Pair<Integer, Integer> measures = layoutConfig.measure(this, widthMeasureSpec, heightMeasureSpec);
                if (measures != null)
                    super.onMeasure(measures.first, measures.second);
            }
        };

        // Applied after the view exists so the config can set its layout params, theme and grid
        // settings.
        layoutConfig.apply(collectionView, params, ThemeManager2.getTheme(context));
        return collectionView;
    }
}
