/*
 * Creates the recycler view for a grid cell. A GridCell config is parsed from the node, a
 * CollectionRecyclerView subclass defers to it in onMeasure, and the config is then applied with
 * the current theme.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;
import se.lanteno.dynapp.cell.dynamic.ViewFactory;

/**
 * ViewFactory for GridCell
 */
public class GridCellFactory2 implements ViewFactory {
  @Override
  public View create(CellProvider cellProvider, final Context context, JSONObject node, ViewGroup parent, ViewGroup.LayoutParams layoutParams, int type) {

    final ViewConfig gridCell = new GridCell(context, node);
    CollectionRecyclerView listView = new CollectionRecyclerView(context) {
      @Override
      protected void onMeasure(int widthSpec, int heightSpec) {
        // The view is measured normally first; when the config returns new specs, it is measured
        // again with them.
        super.onMeasure(widthSpec, heightSpec);
        Pair<Integer, Integer> measures = gridCell.measure(this, widthSpec, heightSpec);
        if (measures != null) {
          super.onMeasure(measures.first, measures.second);
        }
      }
    };
    // With nested scrolling off, the grid's scrolls are not passed on to nested-scrolling parents.
    androidx.core.view.ViewCompat.setNestedScrollingEnabled(listView, false);
    gridCell.apply(listView, layoutParams, ThemeManager2.getTheme(context));

    return listView;
  }
}
