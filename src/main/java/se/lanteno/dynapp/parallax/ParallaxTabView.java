/*
 * A LinearLayout whose touches starting above its top padding, shifted by its scroll, are refused
 * so views behind get them; its background is set through UiHelper.
 */
package se.lanteno.dynapp.parallax;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import se.lanteno.dynapp.UiHelper;

public class ParallaxTabView extends LinearLayout {

    public ParallaxTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With 40 top padding and no scroll, a touch at y 30 is refused.
        if (getPaddingTop() - getScrollY() <= event.getY()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setTabBackground(Drawable background) {
        UiHelper.setViewBackground(this, background);
    }
}
