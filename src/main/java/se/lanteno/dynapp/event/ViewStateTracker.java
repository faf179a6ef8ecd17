/*
 * Posts sticky application-scoped "event:view/<id>/state" events, with the value "background" when
 * a view pauses and "foreground" when it resumes, skipping views with an empty id. A pause caused
 * by a configuration change is remembered instead of posted. The matching resume consumes that
 * mark without posting, so such a restart emits neither event.
 */
package se.lanteno.dynapp.event;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks view state to trigger global events when view becomes visible / hidden and stores last view state
 * as sticky events.
 */
public class ViewStateTracker {

    /**
     * Ids paused during a configuration change, each waiting for its resume.
     */
    private Set<String> changingConfigViews = new HashSet<>();
    private static ViewStateTracker instance;

    private ViewStateTracker() {}

    public static ViewStateTracker getInstance() {
        if (instance == null) {
            synchronized (ViewStateTracker.class) {
                if (instance == null) {
                    instance = new ViewStateTracker();
                }
            }
        }
        return instance;
    }

    public void onViewPaused(Activity activity, String viewId) {
        if (TextUtils.isEmpty(viewId)) {
            return;
        }
        if (activity.isChangingConfigurations()) {
            changingConfigViews.add(viewId);
        } else {
            Event event = new Event(Scope.APPLICATION, "event:view/" + viewId + "/state", "background", true);
            EventBus2.Companion.post(activity, event);
        }
    }

    public void onViewResumed(Context context, String viewId) {
        if (TextUtils.isEmpty(viewId)) {
            return;
        }
        // Removing the id here means only the first resume after a configuration change is
        // silenced.
        if (changingConfigViews.contains(viewId)) {
            changingConfigViews.remove(viewId);
        } else {
            Event event = new Event(Scope.APPLICATION, "event:view/" + viewId + "/state", "foreground", true);
            EventBus2.Companion.post(context, event);
        }
    }
}
