/*
 * Link movement method for TextViews that swallows any exception raised while a touched link is
 * handled, logging it instead of letting it propagate. One instance is shared through a lazily
 * created singleton.
 */
package se.lanteno.dynapp.webbridge;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that ignores exceptions thrown while handling a touched link.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {
    /**
     * Created on the first getInstance call using double-checked locking.
     */
    private static SafeLinkMovementMethod instance;

    public static SafeLinkMovementMethod getInstance() {
        if (instance == null) {
            synchronized (SafeLinkMovementMethod.class) {
                if (instance == null) {
                    instance = new SafeLinkMovementMethod();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            Log.w(SafeLinkMovementMethod.class.getName(), "Ignored unknown link: " + buffer);
            return true;
        }
    }
}
