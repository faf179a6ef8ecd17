/*
 * Sends and receives in-process notices that named cells have changed. broadcastChanges turns a
 * list of cell names into a JSON array string and sends it through LocalBroadcastManager. Each
 * receiver instance keeps its own set of watched names. After register(), it calls its listener
 * once per broadcast when any name in that broadcast is watched. Callers add names with watchCell
 * or watchCells, register while interested and unregister afterwards; the registered flag turns
 * repeated register or unregister calls into no-ops.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Notify when a changed cell that we are subscribed to has changed.
 */
public class CellChangeReceiver extends BroadcastReceiver {

    /**
     * Listener to get CHANGED callbacks
     */
    public interface Listener {

        /**
         * Called when a subscribed cell has changed
         */
        void onCellsChanged();

    }


    private static final String TAG = CellChangeReceiver.class.getSimpleName();
    /**
     * The action is built from the simple class name, giving "CellChangeReceiver.CHANGED", and the
     * same constant is used for sending and for the filter.
     */
    private static final String ACTION_CHANGED = TAG + ".CHANGED";
    private final Context context;
    private final Listener listener;
    private boolean registered = false;
    private Set<String> watchedCells = new HashSet<>();

    public CellChangeReceiver(Context context, Listener listener) {
        // The application context is kept instead of the caller's, so the receiver holds no
        // reference to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static void broadcastChanges(Context context, ArrayList<String> changedCells) {
        // Notify changes
        JSONArray cells = new JSONArray(changedCells);
        // The names travel as a JSON array string under the "changed" extra, which onReceive
        // parses back into individual names.
        Intent intent = new Intent(ACTION_CHANGED);
        intent.putExtra("changed", cells.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void watchCells(List<String> cells) {
        // A null list is ignored, and names already watched collapse in the set.
        if (cells == null) return;
        this.watchedCells.addAll(cells);
    }


    public void watchCell(String name) {
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "Ignoring empty cell");
            return;
        }
        this.watchedCells.add(name);
    }

    public void register() {
        // The flag stops a second register from adding the same receiver twice; unregister clears
        // it so the receiver can be registered again later.
        if (!registered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_CHANGED));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the "changed" extra, or with an empty string in it, produce no
        // callback.
        if (intent.hasExtra("changed")) {
            String jsonData = intent.getStringExtra("changed");
            if (TextUtils.isEmpty(jsonData)) {
                // No cell information received, ignore
                return;
            }
            try {
                JSONArray cells = new JSONArray(jsonData);
                // Names are scanned in order and the loop stops at the first watched one, so the
                // listener fires at most once per broadcast; for example, ["a","b"] with both
                // names watched gives a single call.
                for (int i = 0; i < cells.length(); i++) {
                    String cell = cells.getString(i);
                    if (watchedCells.contains(cell)) {
                        if (listener != null) {
                            listener.onCellsChanged();
                        }
                        // Break at first match
                        break;
                    }
                }

            } catch (JSONException e) {
                // A malformed JSON payload is logged and dropped without calling the listener.
                Log.e(TAG, "Could not parse changed cells", e);
            }
        }
    }
}
