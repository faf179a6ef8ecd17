/*
 * A GridView that takes part in nested scrolling as a child: each NestedScrollingChild call is
 * passed to a helper created and enabled in the constructor, so an enclosing nested scrolling
 * parent can take part of each scroll and fling. Its onTouchEvent lets presses above its first
 * visible child fall through to views behind it.
 */
package se.lanteno.dynapp.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class ParallaxGridView extends GridView implements NestedScrollingChild {

    /**
     * Keeps the nested scrolling state, such as the current parent, that the nested scrolling
     * methods below read and change.
     */
    private NestedScrollingChildHelper nestedHelper;

    public ParallaxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }

    private void initNestedHelper() {
        nestedHelper = new NestedScrollingChildHelper(this);
        // Enabled from the start, so scrolls reach a nested parent without any setup by the
        // caller.
        nestedHelper.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        // The parent writes what it takes of dx and dy into consumed before the grid scrolls; true
        // means it took some.
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that begin above the top of the first visible child are refused, so they reach the views
        // behind, such as the header showing above the grid. An empty grid refuses every touch that begins.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN
                || (getChildCount() > 0 && getChildAt(0).getY() <= event.getY())) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // When off, start and dispatch calls return false and the parent hears nothing.
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }
}
