/*
 * Turns app pause and resume calls into sticky application-scoped "event:application/state" events
 * with the value "background" or "foreground". A pause schedules the background event one second
 * later on the main looper. A resume within that second cancels it and emits nothing, so brief
 * interruptions produce no events.
 */
package se.lanteno.dynapp.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppStateMonitor {

    private static final String TAG = "l";

    private Handler handler;
    private static AppStateMonitor instance;

    private AppStateMonitor() {}

    public static AppStateMonitor getInstance() {
        if (instance == null) {
            synchronized (AppStateMonitor.class) {
                if (instance == null) {
                    instance = new AppStateMonitor();
                }
            }
        }
        return instance;
    }
    public void onAppPaused(final Context context) {
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Event event = new Event(Scope.APPLICATION, "event:application/state", "background", true);
                EventBus2.Companion.post(context, event);
                handler = null;
                Log.d(TAG, "Entered background");
            }
        }, 1000);
    }

    public void onAppResumed(Context context) {
        // A non-null handler means the background event has not fired yet; foreground is posted
        // only after it fired, or when there was no earlier pause.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        } else {
            Event event = new Event(Scope.APPLICATION, "event:application/state", "foreground", true);
            EventBus2.Companion.post(context, event);
            Log.d(TAG, "Entered foreground");
        }
    }
}
