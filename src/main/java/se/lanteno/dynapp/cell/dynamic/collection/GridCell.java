/*
 * Reads grid settings from a cell's JSON config and applies them to a CollectionRecyclerView. The
 * constructor parses the orientation and, from the optional "layout" object, the column and row
 * counts, the two spacings converted from dp to rounded pixels, and the square flag. A missing
 * layout object leaves all of these zero or false. apply sets a GridScrollLayoutManager, adds a
 * spacing decoration when either spacing is positive, and stores the square flag and the item
 * limit as view tags, which CollectionAdapter reads when it is attached.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class GridCell extends ViewConfig {

  private final int orientation;
  private final int columns;
  private final int rows;
  private final int verticalSpacing;
  private final int horizontalSpacing;

  private final Boolean square;

  public GridCell(Context context, JSONObject config) {
    super(context, config);

    String orientation = config.optString("orientation", null);
    // Any value other than "horizontal", including a missing one, gives a vertical grid.
    if ("horizontal".equals(orientation)) {
      this.orientation = RecyclerView.HORIZONTAL;
    } else {
      this.orientation = RecyclerView.VERTICAL;
    }

    JSONObject layoutObject = config.optJSONObject("layout");
    if (layoutObject != null) {
      columns = layoutObject.optInt("columns");
      rows = layoutObject.optInt("rows");
      verticalSpacing = UiHelper.dpToPxRounded(context, layoutObject.optInt("verticalspacing"));
      horizontalSpacing = UiHelper.dpToPxRounded(context, layoutObject.optInt("horizontalspacing"));
      square = layoutObject.optBoolean("square");
    } else {
      columns = 0;
      rows = 0;
      verticalSpacing = 0;
      horizontalSpacing = 0;
      square = false;
    }
  }

  private void setItemCountTag(View view) {
    if (columns > 0 && rows > 0) {
      // The limit is set only when both counts are positive; for example, 3 columns and 2 rows cap
      // the collection at 6 items.
      view.setTag(ViewIds.collection_max_items, columns * rows);
    }
  }

  @Override
  public void apply(View view, ViewGroup.LayoutParams params, ThemeManager theme) {
    super.apply(view, params, theme);

    // Only a CollectionRecyclerView is accepted; any other view ends in a RuntimeException.
    if (!(view instanceof CollectionRecyclerView)) {
      throw new RuntimeException("Can not apply " + GridCell.class + " to " + view.getClass().getSimpleName());
    }
    final RecyclerView listView = (CollectionRecyclerView) view;

    final GridScrollLayoutManager manager;
    // With rows but no columns, the rows are the span count. Otherwise a zero column count
    // falls back to one span.
    if (hasRowsOnly()) {
      manager = new GridScrollLayoutManager(view.getContext(), rows, orientation, false);
    } else {
      manager = new GridScrollLayoutManager(view.getContext(), columns != 0 ? columns : 1, orientation, false);
    }
    listView.setLayoutManager(manager);

    if (verticalSpacing > 0 || horizontalSpacing > 0) {
      listView.addItemDecoration(new GridSpacingDecoration(verticalSpacing, horizontalSpacing, manager));
    }

    view.setTag(ViewIds.collection_square_items, square);
    setItemCountTag(view);

    // Content can then scroll into the padding area instead of being clipped at it.
    listView.setClipToPadding(false);
  }

  private boolean hasRowsOnly() {
    return columns == 0 && rows > 0;
  }
}
