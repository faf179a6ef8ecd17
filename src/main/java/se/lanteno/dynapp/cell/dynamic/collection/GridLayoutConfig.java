/*
 * Reads grid settings from a view configuration, namely orientation, row and column counts and
 * spacing, and pushes them onto a CellCollectionView in apply. Spacing is given in dp and stored
 * as rounded pixels; missing counts stay zero and are filled in by apply.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class GridLayoutConfig extends ViewConfig {
    private static final String TAG = "d";

    private final int orientation;
    private int rows;
    private int columns;
    private int verticalSpacing;
    private int horizontalSpacing;

    public GridLayoutConfig(Context context, JSONObject config) {
        super(context, config);

        //For the UI we use ZERO as default
        if (getHeight() == -3)
            setHeight(0);

        if (getWidth() == -3)
            setWidth(0);

        // Any value other than "vertical", including none, gives horizontal.
        if ("vertical".equals(config.optString("orientation", null)))
            orientation = LinearLayoutManager.VERTICAL;
        else
            orientation = LinearLayoutManager.HORIZONTAL;

        JSONObject layoutObject = config.optJSONObject("layout");
        // Without a "layout" object, rows, columns and both spacings all stay 0.
        if (layoutObject != null) {
            rows = layoutObject.optInt("rows", 0);
            columns = layoutObject.optInt("columns", 0);
            verticalSpacing = layoutObject.optInt("verticalspacing", 0);
            verticalSpacing = UiHelper.dpToPxRounded(context, verticalSpacing);
            horizontalSpacing = layoutObject.optInt("horizontalspacing", 0);
            horizontalSpacing = UiHelper.dpToPxRounded(context, horizontalSpacing);
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, ThemeManager themeManager) {
        super.apply(view, layoutParams, themeManager);

        // Only CellCollectionView takes these settings; any other view fails with a
        // RuntimeException after the base settings were already applied.
        if (!(view instanceof CellCollectionView))
            throw new RuntimeException("Can not apply " + TAG + " to " + view.getClass().getSimpleName());

        //Make sure we have a layout
        if (columns == 0 && rows == 0) {
            // Example: a horizontal grid with neither count set gets one row and a vertical one
            // gets one column; the fields themselves change, so later calls see the filled value.
            if (orientation == RecyclerView.HORIZONTAL)
                rows = 1;
            else
                columns = 1;
        }

        CellCollectionView cellCollectionView = (CellCollectionView) view;
        cellCollectionView.setOrientation(orientation);
        cellCollectionView.setColumns(columns);
        cellCollectionView.setRows(rows);
        cellCollectionView.setHorizontalSpacing(horizontalSpacing);
        cellCollectionView.setVerticalspacing(verticalSpacing);
    }
}
