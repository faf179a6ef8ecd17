/*
 * A vertically scrolling container holding one full-width EditText with no padding, built in the
 * two-argument constructor. Touches on the container go through a gesture detector whose listener
 * forwards down, single-tap-up and long-press events to the EditText. Only events the detector
 * does not consume reach the scroll handling in super.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

public class ScrollableEditCell extends NestedScrollView {

    private final androidx.appcompat.widget.AppCompatEditText editText;
    private androidx.core.view.GestureDetectorCompat gestureDetector;

    public ScrollableEditCell(Context context) {
        this(context, null);
    }

    public androidx.appcompat.widget.AppCompatEditText getEditText() {
        return editText;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The listener's onDown returns true, so the detector consumes every down event. Moves
        // that no listener callback handles return false and fall through to super.
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onDown(MotionEvent e)
        {
            editText.onTouchEvent(e);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            editText.onTouchEvent(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            editText.onTouchEvent(e);
        }

    }


    public ScrollableEditCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new androidx.appcompat.widget.AppCompatEditText(context);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setPadding(0, 0, 0, 0);
        addView(editText);

        // Created after the EditText, since the listener forwards events to that field.
        gestureDetector = new androidx.core.view.GestureDetectorCompat(context, new TouchGestureListener());
    }

}
