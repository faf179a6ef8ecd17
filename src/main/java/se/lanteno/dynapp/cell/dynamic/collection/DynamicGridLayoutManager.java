package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts with one span; each override below recomputes the span count after the base call.
 */
public class DynamicGridLayoutManager extends GridScrollLayoutManager {
    private final int itemWidth;

    public DynamicGridLayoutManager(Context context, int itemWidth, int orientation, boolean reverseLayout) {
        super(context, 1, orientation, reverseLayout);
        this.itemWidth = itemWidth;
    }

    private void updateSpanCount() {
        // Rounds up, so Y() 1000 with itemWidth 300 gives 4 spans.
        int spanCount = (int)Math.ceil(Y() / (double)itemWidth);
        // Keeps at least one span, e.g. while Y() is 0.
        e3(spanCount <= 0 ? 1 : spanCount);
    }

    @Override
    public void R0(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.R0(recyclerView, positionStart, itemCount);
        updateSpanCount();
    }

    @Override
    public void S0(RecyclerView recyclerView) {
        super.S0(recyclerView);
        updateSpanCount();
    }

    @Override
    public void U0(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.U0(recyclerView, positionStart, itemCount);
        updateSpanCount();
    }
}
