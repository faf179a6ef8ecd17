/*
 * Keeps the system window's top inset in a static field, persists it to preferences and announces
 * changes. setTopInset ignores an unchanged value. Otherwise it updates the field, saves it
 * asynchronously and sends the local broadcast that InsetReceiver listens for. loadTopInset
 * restores the saved value, or 0 if none, without broadcasting. getTopInset reads only the field,
 * so it stays 0 until one of those two runs.
 */
package se.lanteno.dynapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WindowInsets {

    /**
     * Prefixed with the class name so the action string does not collide with other local
     * broadcasts.
     */
    public final static String ACTION_INSET_TOP_UPDATED = WindowInsets.class.getName()
            + ".SYSTEM_WINDOW_INSET_TOP_UPDATED";

    private static int topInset;

    private static void broadcastInsetUpdate(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_INSET_TOP_UPDATED));
    }

    public static int getTopInset() {
        return topInset;
    }

    /**
     * Does not broadcast, so listeners registered earlier are not told about the restored value.
     */
    public static void loadTopInset(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("persisted_system_ui",
                Context.MODE_PRIVATE);
        WindowInsets.setCachedTopInset(prefs.getInt("top_inset", 0));
    }

    private static void saveTopInset(Context context, int inset) {
        SharedPreferences prefs = context.getSharedPreferences("persisted_system_ui",
                Context.MODE_PRIVATE);

        prefs.edit().putInt("top_inset", inset).apply();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setTopInset(Context context, int top) {
        // ignore duplicates, might be frequently called
        if (topInset == top) {
            return;
        }
        setCachedTopInset(top);
        // Saved before the broadcast, with apply writing asynchronously; receivers read the new
        // value from the static field, which is already set.
        saveTopInset(context, top);
        broadcastInsetUpdate(context);
    }

    private static void setCachedTopInset(int top) {
        WindowInsets.topInset = top;
    }

}
