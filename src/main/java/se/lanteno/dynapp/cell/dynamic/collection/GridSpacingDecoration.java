/*
 * Splits the spacing across each line of a grid so that neighbouring items end up one full gap
 * apart and the outer edges get none, using the span count and orientation of the grid manager.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration used by {@link GridCell} to apply spacing between items
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

  private final int verticalSpacing;
  private final int horizontalSpacing;
  private final GridLayoutManager gridManager;

  public GridSpacingDecoration(int verticalSpacing, int horizontalSpacing, GridLayoutManager gridManager) {
    this.verticalSpacing = verticalSpacing;
    this.horizontalSpacing = horizontalSpacing;
    this.gridManager = gridManager;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view,
                             RecyclerView parent, RecyclerView.State state) {

    int position = parent.getChildAdapterPosition(view);
    int columnCount = gridManager.getSpanCount();
    // The column comes from the adapter position alone: position 7 in a span of 3 is column 1.
    int column = position % columnCount;

    if (gridManager.getOrientation() == RecyclerView.HORIZONTAL) {
      // The gap between lines is verticalSpacing in a horizontal grid and horizontalSpacing in a
      // vertical one, and it is added only from the second line on; the other value is split
      // across the span.
      if (position >= columnCount) {
        outRect.left = verticalSpacing;
      }
      outRect.top = horizontalSpacing * column / columnCount;
      outRect.bottom = horizontalSpacing - (horizontalSpacing * (column + 1) / columnCount);
    } else {
      if (position >= columnCount) {
        outRect.top = horizontalSpacing;
      }
      // With spacing 30 and 3 spans: column 0 gets left 0 and right 20, column 1 gets left 10 and
      // right 10, and column 2 gets left 20 and right 0, so each gap between neighbours is 30.
      outRect.left = verticalSpacing * column / columnCount;
      outRect.right = verticalSpacing - (verticalSpacing * (column + 1) / columnCount);
    }
  }
}
