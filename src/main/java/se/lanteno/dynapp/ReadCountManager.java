package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Unread counts by id, kept in the "dynapp_read_counts" preferences. Item keys and group ids
 * share one store: an item is read while its count is 0, mark-unread adds one, mark-read and
 * reset-unread-count set it back to 0. Every change is broadcast locally to the
 * UnreadBroadcastReceivers of the open screens.
 */
public class ReadCountManager {

    private static final String TAG = ReadCountManager.class.getSimpleName();

    public static final String ACTION_COUNTS_CHANGED = "se.lanteno.dynapp.UNREAD_COUNTS_CHANGED";
    public static final String ACTION_ITEM_CHANGED = "se.lanteno.dynapp.UNREAD_ITEM_CHANGED";
    public static final String ACTION_ITEMS_CHANGED = "se.lanteno.dynapp.UNREAD_ITEMS_CHANGED";
    /** The changed ids: an ArrayList of Strings, or one String for ACTION_ITEM_CHANGED. */
    public static final String EXTRA_KEYS = "keys";

    private static ReadCountManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private ReadCountManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("dynapp_read_counts", Context.MODE_PRIVATE);
    }

    public static synchronized ReadCountManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReadCountManager(context);
        }
        return instance;
    }

    public int getUnreadCount(String guid) {
        return guid != null ? prefs.getInt(guid, 0) : 0;
    }

    public boolean isRead(String key) {
        return getUnreadCount(key) == 0;
    }

    public void markRead(String key) {
        prefs.edit().remove(key).apply();
        send(new Intent(ACTION_ITEM_CHANGED).putExtra(EXTRA_KEYS, key));
    }

    public synchronized void markUnread(String key) {
        prefs.edit().putInt(key, getUnreadCount(key) + 1).apply();
        send(new Intent(ACTION_ITEM_CHANGED).putExtra(EXTRA_KEYS, key));
    }

    public void markAllRead(Set<String> keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
        send(new Intent(ACTION_ITEMS_CHANGED).putStringArrayListExtra(EXTRA_KEYS, new ArrayList<>(keys)));
    }

    /**
     * Sets the unread counts of one id, or of a JSON array of ids, back to 0.
     */
    public void refreshGuids(String guids) {
        List<String> ids = parseIds(guids);
        SharedPreferences.Editor editor = prefs.edit();
        for (String id : ids) {
            editor.remove(id);
        }
        editor.apply();
        send(new Intent(ACTION_COUNTS_CHANGED).putStringArrayListExtra(EXTRA_KEYS, new ArrayList<>(ids)));
    }

    private static List<String> parseIds(String guids) {
        if (guids.trim().startsWith("[")) {
            List<String> ids = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(guids);
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getString(i));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Invalid id list: " + guids, e);
            }
            return ids;
        }
        return Collections.singletonList(guids);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
