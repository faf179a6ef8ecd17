/*
 * A RecyclerView that calls release on its adapter when it leaves the window, but only when that
 * adapter is a CollectionAdapter.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class CollectionRecyclerView extends RecyclerView {
  public CollectionRecyclerView(Context context) {
    super(context, null);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    RecyclerView.Adapter adapter = getAdapter();
    if (adapter instanceof CollectionAdapter) {
      ((CollectionAdapter) adapter).release();
    }
  }
}
