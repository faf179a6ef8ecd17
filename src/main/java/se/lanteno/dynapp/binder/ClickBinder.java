/*
 * Gives a view one click handler that can post a scene-scoped click event, forward the click to an
 * optional listener, or do both. The two static setters keep one binder per view in a tag slot.
 * They create the binder the first time tracking is turned on or a listener is set.
 * updateClickable removes the binder again once neither feature is in use. onClick posts the
 * tracking event first and then calls the forwarded listener.
 */
package se.lanteno.dynapp.binder;

import android.view.View;

import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.Scope;

public class ClickBinder implements View.OnClickListener {

    /**
     * Tag slot where each view keeps its binder, so repeated setter calls on the same view reuse
     * one instance.
     */
    private static final int TAG_KEY = ViewIds.clickBinder;

    private boolean trackClicks;
    private View.OnClickListener listener;

    public ClickBinder(View view) {
        this(view, false);
    }

    /**
     * Construction registers the binder as the view's click listener, replacing any listener set
     * on the view before.
     */
    public ClickBinder(View view, boolean trackClicks) {
        view.setOnClickListener(this);
        this.trackClicks = trackClicks;
    }

    public static void setClickTracking(View view, boolean tracking) {
        ClickBinder binder = (ClickBinder) view.getTag(TAG_KEY);
        if (binder == null) {
            // Turning tracking off on a view that has no binder does nothing, so no binder is
            // created just to be removed again.
            if (!tracking) {
                return;
            } else {
                binder = new ClickBinder(view, true);
                view.setTag(TAG_KEY, binder);
            }
        }

        binder.trackClicks = tracking;
        updateClickable(view, binder);
    }

    public static void setClickListener(View view, View.OnClickListener listener) {
        ClickBinder binder = (ClickBinder) view.getTag(TAG_KEY);
        if (binder == null) {
            if (listener == null) {
                return;
            } else {
                binder = new ClickBinder(view);
                view.setTag(TAG_KEY, binder);
            }
        }

        binder.listener = listener;
        updateClickable(view, binder);
    }

    private static void updateClickable(View view, ClickBinder binder) {
        // When neither a listener nor tracking remains, the view is unhooked and the tag cleared,
        // so the next setter call builds a fresh binder.
        if (binder.listener != null || binder.trackClicks == true) {
            view.setClickable(true);
        } else {
            view.setOnClickListener(null);
            view.setTag(TAG_KEY, null);
            view.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (trackClicks) {
            // A non-String plain tag falls back to the empty string, which gives the event name
            // "event:view//click".
            String tag = "";
            if (v.getTag() instanceof String) {
                tag = (String) v.getTag();
            }

            Event event = new Event(Scope.SCENE, "event:view/" + tag + "/click", "true", false);
            EventBus2.Companion.post(v.getContext(), event);
        }
        View.OnClickListener listener = this.listener;
        if (listener != null)
            listener.onClick(v);
    }
}
