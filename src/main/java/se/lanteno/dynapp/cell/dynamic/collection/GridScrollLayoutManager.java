/*
 * GridLayoutManager whose smooth scrolling lands the target item at the start of the viewport on
 * both axes rather than where LinearSmoothScroller would stop by default. smoothScrollToPosition
 * builds a new PositionScroller for each request, and the scroller takes its direction from this
 * layout manager's scroll vector.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class GridScrollLayoutManager extends GridLayoutManager {
    public GridScrollLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GridScrollLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);

    }

    // Smooth scroller that aligns the target item with the start on both axes
    private class PositionScroller extends LinearSmoothScroller {
        PositionScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the layout manager, which knows from its orientation and current
            // positions which way the target lies.
            return GridScrollLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // -1 is LinearSmoothScroller.SNAP_TO_START, used here and for the horizontal axis
            // below.
            return -1;
        }

        @Override
        protected int getHorizontalSnapPreference() {
            return -1;
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The state argument is not used; each call starts a new scroller, which replaces any
        // smooth scroll already running.
        RecyclerView.SmoothScroller scroller = new PositionScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
