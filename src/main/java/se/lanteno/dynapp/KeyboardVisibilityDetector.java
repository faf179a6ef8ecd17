/*
 * Infers whether the soft keyboard is shown by comparing the window's visible height with the root
 * view height on every global layout. It also resizes the activity's content child to the visible
 * area. attach wires it to an activity, and the instance stays reachable through the layout
 * listener it registers.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardVisibilityDetector {

    private final FrameLayout contentLayout;
    private View contentChild;
    private FrameLayout.LayoutParams contentParams;
    private int visibleHeight;
    private VisibilityListener listener;
    private float keyboardThreshold = 150;

    public interface VisibilityListener {
        public void onVisibilityChanged(boolean visible);
    }

    private KeyboardVisibilityDetector(final Activity activity, VisibilityListener l) {
        // 220 dp converted to pixels replaces the initial 150 before any layout check runs.
        keyboardThreshold = UiHelper.dpToPxRounded(activity, 220);

        contentLayout = (FrameLayout) activity.findViewById(android.R.id.content);
        contentChild = contentLayout.getChildAt(0);
        contentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                checkKeyboardVisibility();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();

        this.listener = l;
    }

    public static void attach(Activity activity, VisibilityListener l) {
        new KeyboardVisibilityDetector(activity, l);
    }

    //get the visible height from the activity window
    private int getVisibleHeight() {
        Rect r = new Rect();
        contentChild.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    private void checkKeyboardVisibility() {

        int currentVisibleHeight = getVisibleHeight();
        // visibleHeight starts at 0, so the first layout always passes this check. After that,
        // only a height change does, and the listener is told on each change even when visibility
        // did not flip.
        if (currentVisibleHeight != visibleHeight) {
            // For example, a root of 2000 px and a visible height of 1200 px give a difference of
            // 800; with a threshold of 660 px (220 dp at 3x density) that reports the keyboard as
            // visible.
            int screenHeight = contentChild.getRootView().getHeight();

            // compute the current keyboard height.
            int heightDiff = screenHeight - currentVisibleHeight;
            if(listener != null) {
                if (heightDiff > keyboardThreshold) {
                    // keyboard VISIBLE
                    listener.onVisibilityChanged(true);
                } else {
                    // keyboard HIDDEN
                    listener.onVisibilityChanged(false);
                }
            }
            // screenHeight minus heightDiff is just the visible height, so the content is sized to
            // the visible frame plus the top inset.
            contentParams.height = screenHeight - heightDiff + WindowInsets.getTopInset();
            contentLayout.requestLayout();
            visibleHeight = currentVisibleHeight;
        }
    }
}
