/*
 * Requests a sync on the UI thread at a fixed interval using a java.util.Timer. The first request
 * waits only for the part of the interval that has not yet passed since the last sync check. start
 * and stop may be called repeatedly, and start replaces any running timer.
 */
package se.lanteno.dynapp.extras;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

import se.lanteno.dynapp.SyncScheduler;
import se.lanteno.dynapp.util.UrlUtils;

/**
 * Helper class for periodically requesting a sync.
 */
public class PeriodicRefresher {

    private final Activity activity;
    /**
     * Null before start and after stop; each start builds a fresh Timer because a cancelled Timer
     * cannot schedule again.
     */
    private Timer timer;
    private int intervalMs;

    /**
     * Syncs every 10 s in development mode (a debuggable build), otherwise every 60 s.
     */
    public PeriodicRefresher(Activity activity) {
        this.activity = activity;
        if (UrlUtils.isDebuggable(activity)) {
            intervalMs = 10000;
        } else {
            intervalMs = 1 * 60 * 1000; //1 minute
        }
    }

    /**
     * Starts the periodic refreshes.
     */
    public void start() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask refreshTask = new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the timer's background thread, so the sync request is
                // posted to the activity's UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        SyncScheduler.requestSync(activity);
                    }
                });
            }
        };
        long alreadyCountedTime = SyncScheduler.getTimeSinceLastCheck(activity);
        long waitTime = 0;
        // Example: with a 60000 ms interval and 45000 ms since the last check, the first sync
        // comes after 15000 ms; if 70000 ms have passed, the delay stays 0 and the sync runs at
        // once.
        if (intervalMs > alreadyCountedTime) {
            waitTime = intervalMs - alreadyCountedTime;
        }
        timer.schedule(refreshTask, waitTime, intervalMs);
    }

    /**
     * Stops the periodic refreshes.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
