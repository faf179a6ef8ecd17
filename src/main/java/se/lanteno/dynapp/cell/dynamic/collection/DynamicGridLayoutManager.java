/*
 * Grid layout manager whose span count follows its width: it starts with one span and, after every
 * item insertion, removal or change, sets the count to the number of item-width slots needed to
 * cover the width.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class DynamicGridLayoutManager extends GridScrollLayoutManager {
    private final int itemWidth;

    public DynamicGridLayoutManager(Context context, int itemWidth, int orientation, boolean reverseLayout) {
        // Starts with a single span; the real count is set on the first adapter change.
        super(context, 1, orientation, reverseLayout);
        this.itemWidth = itemWidth;
    }

    private void updateSpanCount() {
        // Rounds up, so getWidth() 1000 with itemWidth 300 gives 4 spans.
        int spanCount = (int)Math.ceil(getWidth() / (double)itemWidth);
        // Keeps at least one span, e.g. while getWidth() is 0.
        setSpanCount(spanCount <= 0 ? 1 : spanCount);
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        updateSpanCount();
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        updateSpanCount();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
        updateSpanCount();
    }
}
