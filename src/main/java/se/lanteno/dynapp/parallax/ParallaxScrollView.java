/*
 * A NestedScrollView that can paint a background drawable behind its content, stops a running
 * fling the moment a new press lands, and passes on touches that start in its top padding above
 * the content. It reaches the fling through the parent class's private mScroller field by
 * reflection.
 */
package se.lanteno.dynapp.parallax;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.OverScroller;

import androidx.core.widget.NestedScrollView;

import java.lang.reflect.Field;

public class ParallaxScrollView extends NestedScrollView {

    private static final String TAG = ParallaxScrollView.class.getSimpleName();

    private Drawable background;

    private OverScroller mScroller;
    public ParallaxScrollView(Context context) {
        super(context);
        initScroller();
    }

    private void initScroller() {
        try {
            // On failure only an error is logged; mScroller stays null and touches then skip the
            // abort.
            Field scrollerField = getClass().getSuperclass().getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            mScroller = (OverScroller)scrollerField.get(this);
        } catch (NoSuchFieldException nsfe) {
            Log.e(TAG, "Could not find mScroller");
        } catch (IllegalAccessException iae) {
            Log.e(TAG, "Could not access mScroller");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (background != null) {
            // The top follows the child but stays at or below minus half the padding, for example
            // -100 with 200 padding; the bottom grows with scrollY so the visible area stays
            // covered.
            int top = Math.max(getPaddingTop() * -1 / 2, getChildAt(0).getTop());
            background.setBounds(0, top, getWidth(), getHeight() + getScrollY());

            background.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (null != mScroller) {
                mScroller.abortAnimation();
            }
            // The parent still records the down event, but returning false hands it to the child.
            super.onInterceptTouchEvent(ev);
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getPaddingTop() - getScrollY() <= event.getY()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setScrollBackground(Drawable drawable) {
        this.background = drawable;
    }
}
