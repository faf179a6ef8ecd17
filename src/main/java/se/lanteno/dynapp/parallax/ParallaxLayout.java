/*
 * Stacks a header (child 0) over content (child 1) and, in parallax mode, turns vertical nested
 * scrolls into header motion: the set listView is shifted down by headerHeight plus scrollOffset
 * while the header moves at half that rate. With zoom on, pulling past the list top scales the
 * header and pushes the list down, and stopping or a fling hitting the limit animates both back.
 * The nested scrolling callbacks share this state through flags, so they rely on the start,
 * pre-scroll, scroll, stop order.
 */
package se.lanteno.dynapp.parallax;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.NestedScrollingParentHelper;

import java.util.HashMap;
import java.util.LinkedList;

public class ParallaxLayout extends FrameLayout implements NestedScrollingParent2, Animator.AnimatorListener {

    private int headerHeight;
    /**
     * Pixels the header is pulled past the top; header scale is 1 plus this over headerHeight.
     */
    private int overscrollAmount = 0;
    /**
     * How far the header is scrolled up, 0 or negative; onNestedPreScroll clamps it to at most 0.
     */
    private int scrollOffset = 0;
    private int currentPage = 0;

    private NestedScrollingParentHelper nestedHelper;

    /**
     * Set when a touch pull passes the list top, raising the limit in getMaxOverscroll; cleared
     * when a touch nested scroll stops.
     */
    private boolean headerOverscrolled;
    /**
     * Set when a fling runs past the top; cleared when that fling stops, when a pre-scroll empties
     * overscrollAmount, or when the reset animation ends.
     */
    private boolean headerCollapsing;

    private LinkedList<ParallaxListener> listeners = new LinkedList<>();

    /**
     * The view that is shifted; onNestedPreScroll reads its child count whenever parallax is
     * enabled, so set it before enabling.
     */
    private ViewGroup listView;
    private boolean parallaxEnabled;
    private boolean zoomEnabled;
    /**
     * True during the 150 ms reset; scroll input is swallowed or ignored meanwhile.
     */
    private boolean animating;

    /**
     * True from the start of a fling-type nested scroll until it stops or a reset begins; fling
     * steps are handled, and pre-flings claimed, only while set.
     */
    private boolean pendingFling;

    private HashMap<Integer, Integer> pageOffsets = new HashMap<>();

    public ParallaxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    private void initHelper() {
        nestedHelper = new NestedScrollingParentHelper(this);
    }

    /**
     * Animates scale, header translation and list position back over 150 ms when a pull or fling
     * collapse is active; it does nothing while a reset already runs or zoom is off, and a touch
     * stop leaves a running fling collapse alone.
     */
    private void animateCollapse(int type) {
        if (animating || !getZoomEnabled()) {
            return;
        }

        if (type == 0 && headerCollapsing) {
            return;
        }

        if (headerOverscrolled || headerCollapsing) {
            animating = true;
            pendingFling = false;
            getHeaderView().animate().setDuration(150).scaleX(1).scaleY(1).translationY(0).start();
            for (ParallaxListener listener : listeners) {
                listener.onZoomStarted();
            }
            listView.animate().setDuration(150).translationY(headerHeight).setListener(this).start();
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type) {
        nestedHelper.onNestedScrollAccepted(child, target, axes, type);
    }

    public void addListener(ParallaxListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
        nestedHelper.onStopNestedScroll(target, type);
        // animateCollapse reads the flags, so it has to run before they are cleared below.
        animateCollapse(type);

        if (type == 0) { // TYPE_TOUCH
            headerOverscrolled = false;
        } else if (type == 1) { // TYPE_FLING
            headerCollapsing = false;
            pendingFling = false;
        }
    }

    private View getContentView() {
        return getChildAt(1);
    }

    private View getHeaderView() {
        return getChildAt(0);
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedHelper.getNestedScrollAxes();
    }

    private int getMaxOverscroll() {
        // With headerHeight 400 a touch pull may reach 1200 pixels, any other only 120 (integer
        // division).
        return headerOverscrolled ? (headerHeight * 3) : ((headerHeight * 3) / 10);
    }

    private boolean getZoomEnabled() {
        return zoomEnabled;
    }

    private void translateContent(int offset) {
        listView.setTranslationY(offset);
        for (ParallaxListener listener : listeners) {
            listener.onOffsetChanged(offset);
        }
    }

    private void layoutChild(View child, int left, int top, int width, int height) {
        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams)child.getLayoutParams();
        left += layoutParams.leftMargin;
        top += layoutParams.topMargin;
        child.layout(left, top, width + left, height + top);
    }

    /**
     * Example with headerHeight 300 and scrollOffset -100: the header moves up 50 and the list
     * sits at 200; from -300 down the list stays at 0.
     */
    private void updateHeaderOffset() {
        getHeaderView().setTranslationY(scrollOffset / 2);
        int offset = headerHeight + scrollOffset;
        translateContent(offset < 0 ? 0 : offset);
    }

    private boolean isParallaxActive() {
        return parallaxEnabled && listView != null;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {

        // During a reset, or for a fling step while pendingFling is false, all vertical scroll is
        // claimed so the child stays still.
        if (animating || (type == 1 && !pendingFling)) {
            consumed[1] = dy;
            return;
        }

        // The child gets the whole scroll and listeners are told the offset is 0.
        if (!parallaxEnabled || listView.getChildCount() == 0) {
            for (ParallaxListener listener : listeners) {
                listener.onOffsetChanged(0);
            }
            return;
        }

        // Zoom branch: taken during a pull or collapse, or with zoom on when this step would bring
        // scrollOffset to 0 or above; only dy > 0 is handled here, any other dy is left for the
        // child and onNestedScroll.
        if (headerOverscrolled || headerCollapsing || ((scrollOffset - dy) >= 0 && getZoomEnabled()) ) {
            if (dy > 0 && getZoomEnabled()) {
                // decrease overscrolled amount
                overscrollAmount -= dy;
                if (overscrollAmount < 0) {
                    // Only what emptied the overscroll is claimed: 30 left and dy 50 give -20, so
                    // 30 is consumed and 20 scrolls the child.
                    consumed[1] = dy + overscrollAmount;
                    overscrollAmount = 0;
                    headerOverscrolled = false;
                    headerCollapsing = false;
                } else if (overscrollAmount > getMaxOverscroll()) {
                    consumed[1] = dy;
                    overscrollAmount = getMaxOverscroll();
                    if (type == 1) {
                        animateCollapse(type);
                    }
                } else {
                    consumed[1] = dy;
                }

                // Example: headerHeight 400 and overscrollAmount 100 give scale 1.25, header moved
                // down 50 and list at 500.
                float scale = (float)overscrollAmount / headerHeight + 1;

                View header = getHeaderView();
                header.setScaleX(scale);
                header.setScaleY(scale);
                header.setTranslationY(overscrollAmount / 2);
                translateContent(headerHeight + overscrollAmount);
            }
        } else {
            int oldOffset = scrollOffset;
            scrollOffset -= dy;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }

            if (headerHeight + scrollOffset < 0) {
                // Once the header is hidden only what was still needed to hide it is claimed:
                // headerHeight 300, old offset -250 and dy 100 consume 50 and leave 50 to the
                // list.
                consumed[1] = oldOffset + headerHeight;
                if (consumed[1] < 0) {
                    consumed[1] = 0;
                }
            } else {
                // The change in scrollOffset is claimed, which is less than dy when it was clamped
                // at 0.
                consumed[1] = oldOffset - scrollOffset;
            }
            updateHeaderOffset();
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {

        if (animating || (type == 1 && !pendingFling)) {
            return;
        }

        if (!isParallaxActive()) {
            return;
        }

        final View header = getHeaderView();
        // A header without height cannot be zoomed, so pull state is cleared and the step ignored.
        if (header == null || header.getHeight() == 0) {
            headerOverscrolled = false;
            headerCollapsing = false;
            return;
        }

        if (dyUnconsumed < 0 && getZoomEnabled()) {
            scrollOffset = 0;

            if (type == 0 /* TYPE_TOUCH */ && !headerOverscrolled) {
                headerOverscrolled = true;
            } else if (type == 1 /* TYPE_FLING */ && !headerCollapsing) {
                headerCollapsing = true;
            }

            if (1 == type) { // TYPE_FLING
                // Flings add a quarter and touches half of the leftover: an unconsumed -60 adds 15
                // for a fling, 30 for a touch.
                overscrollAmount -= dyUnconsumed / 4;
            } else {
                overscrollAmount -= dyUnconsumed / 2;
            }
            if (overscrollAmount > getMaxOverscroll()) {
                overscrollAmount = getMaxOverscroll();
                if (type == 1) {
                    animateCollapse(type);
                }
            }
            float scale = (float)overscrollAmount / headerHeight + 1;

            header.setScaleX(scale);
            header.setScaleY(scale);
            header.setTranslationY(overscrollAmount / 2);
            translateContent(headerHeight + overscrollAmount);
        } else if (dyUnconsumed > 0) {
            scrollOffset += dyUnconsumed;
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        // Only a purely vertical scroll is taken; a request with both axes set is refused.
        if (axes != 2) {
            return false;
        } else {
            if (type == 1) {
                pendingFling = true;
            }
            return true;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        for (ParallaxListener listener : listeners) {
            listener.onAnimationFinished();
        }
        translateContent(headerHeight);
        if (headerCollapsing) {
            headerCollapsing = false;
        }
        animating = false;
        overscrollAmount = 0;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() != 2) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        View header = getHeaderView();
        View content = getContentView();

        layoutChild(header, 0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        // In parallax mode the content starts at the top behind the header and only listView is
        // shifted down; otherwise the content sits right below the header.
        if (isParallaxActive()) {
            layoutChild(content, 0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        } else {
            layoutChild(content, 0, header.getMeasuredHeight(), content.getMeasuredWidth(), content.getMeasuredHeight());
        }

        // Reapplies the offsets so a new headerHeight takes effect, but not during a pull or
        // collapse, where the zoom sets the translations.
        if (isParallaxActive() && listView != null && !headerOverscrolled && !headerCollapsing) {
            getHeaderView().setTranslationY(scrollOffset / 2.0f);
            int offset = headerHeight + scrollOffset;
            translateContent(offset < 0 ? 0 : offset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (getChildCount() != 2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        measureChild(getHeaderView(), widthMeasureSpec, heightMeasureSpec);
        headerHeight = getHeaderView().getMeasuredHeight();

        if (isParallaxActive()) {
            measureChild(getContentView(), widthMeasureSpec, heightMeasureSpec);
        } else {
            measureChildWithMargins(getContentView(), widthMeasureSpec, 0, heightMeasureSpec, getHeaderView().getMeasuredHeight());
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return pendingFling;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        onNestedPreScroll(target, dx, dy, consumed, 0 /* TYPE_TOUCH */);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, 0);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return onStartNestedScroll(child, target, axes, 0 /* TYPE_TOUCH */);
    }

    @Override
    public void onStopNestedScroll(View target) {
        nestedHelper.onStopNestedScroll(target);
    }

    public void setListView(ViewGroup view) {
        listView = view;
    }


    public void setParallaxEnabled(boolean parallaxEnabled) {
        this.parallaxEnabled = parallaxEnabled;
        requestLayout();
    }

    /**
     * Save the scroll offset so each page can be scrolled independently.
     *
     * @param page The new active page index.
     */
    public void setScrollPage(int page) {
        if (!isParallaxActive()) {
            return;
        }
        pageOffsets.put(currentPage, scrollOffset);
        if (pageOffsets.containsKey(page)) {
            // Example: page 0 left at -120, a first visit to page 1 starts at 0, and returning to
            // page 0 restores -120.
            scrollOffset = pageOffsets.get(page);
        } else {
            scrollOffset = 0;
        }
        currentPage = page;
        if (listView != null) {
            updateHeaderOffset();
        }
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        requestLayout();
    }
}
