/*
 * Static registry that gives each owner object its own lazily created MediaRecorder and
 * MediaPlayer, and keeps an optional duration per owner. Owners are matched by equals and
 * hashCode, and the maps hold the media objects until release is called for that owner.
 */
package se.lanteno.dynapp.view.form;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.util.HashMap;
import java.util.Map;

public class MediaResources {
    private static Map<Object, MediaRecorder> recorders = new HashMap<Object, MediaRecorder>();
    private static Map<Object, Long> durations = new HashMap<Object, Long>();
    private static Map<Object, MediaPlayer> players = new HashMap<Object, MediaPlayer>();

    /**
     * Releases and drops the recorder and the player but keeps the stored duration; only
     * setDuration with hasDuration false removes it.
     */
    public static void release(Object instance) {
        MediaRecorder recorder = recorders.get(instance);
        if (recorder != null) {
            recorder.release();
            recorders.remove(instance);
        }
        MediaPlayer player = players.get(instance);
        if (player != null) {
            player.release();
            players.remove(instance);
        }
    }

    public static MediaPlayer getPlayer(Object instance) {
        if(!players.containsKey(instance)) {
            MediaPlayer player = new MediaPlayer();
            players.put(instance, player);
        }

        return players.get(instance);
    }

    public static MediaRecorder getRecorder(Object instance) {
        if(!recorders.containsKey(instance)) {
            recorders.put(instance, new MediaRecorder());
        }

        return recorders.get(instance);
    }

    public static long getDuration(Object instance) {
        // Only meaningful after hasDuration has returned true for this owner.
        return durations.get(instance);
    }

    public static boolean hasDuration(Object instance) {
        return durations.containsKey(instance);
    }

    public static void setDuration(Object instance, boolean hasDuration, long duration) {
        if (hasDuration) {
            durations.put(instance, duration);
        } else {
            durations.remove(instance);
        }
    }
}
