/*
 * An AppCompat spinner with no background that takes its size from a ViewConfig and calls release
 * on a DropdownAdapter when it leaves the window. The arrow color is only stored here for other
 * code to read.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.util.Pair;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import se.lanteno.dynapp.cell.dynamic.ViewConfig;

public class DropdownSpinner extends AppCompatSpinner {
  private final ViewConfig cell;
  private int arrowColor;

  public DropdownSpinner(Context context, ViewConfig cell) {
    super(context);
    setBackground(null);

    this.cell = cell;
  }

  public int getArrowColor() {
    return arrowColor;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    SpinnerAdapter adapter = getAdapter();
    if (adapter instanceof DropdownAdapter) {
      ((DropdownAdapter) adapter).release();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The first pass gives the spinner its own size. If the config returns new specs, measuring
    // runs again with them; otherwise the first result stands.
    Pair<Integer, Integer> sizes = cell.measure(this, widthMeasureSpec, heightMeasureSpec);
    if (sizes != null) {
      super.onMeasure(sizes.first, sizes.second);
    }
  }

  public void setArrowColor(int arrowColor) {
    this.arrowColor = arrowColor;
  }
}
