package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.LocaleListener;

/**
 * A registry where observers register for a given group - i.e. a set of
 * resources. On change, the observer's
 * {@link LocaleListener#onLocaleChanged(String)} is called if any of the
 * resources in that group is touched.
 * <p>
 * By touched we mean: changed or removed.
 */
public final class GroupChangeRegistry {
    /**
     * Also used as the broadcast action that the filter and broadcastChange share.
     */
    private static final String TAG = "se.lanteno.dynapp.sync.c";

    private static final IntentFilter changeFilter = new IntentFilter(TAG);
    /**
     * At most one receiver per group name.
     */
    private static final Map<String, GroupChangeReceiver> receivers = new HashMap<String, GroupChangeReceiver>();

    /**
     * A concurrent queue, because unregister adds to it under the class lock while a background
     * thread drains it.
     */
    private static final Queue<String> pendingRemovals = new ConcurrentLinkedQueue<String>();
    /**
     * Keeps it to at most one drain thread. It is set under the lock and cleared by that thread.
     */
    private static boolean removalRunning = false;

    /**
     * Broadcasts a message to all registered group receivers in this process.
     *
     * @param context
     *            the Android Context
     * @param changedResources
     *            the names of resources that changed.
     * @param removedResources
     *            the names of resources that are removed.
     */
    public static synchronized void broadcastChange(Context context, String[] changedResources, String[] removedResources) {
        // A local broadcast reaches only receivers in this process. Each receiver checks the names
        // against its own group.
        Intent intent = new Intent(TAG);
        intent.putExtra("changed", changedResources);
        intent.putExtra("removed", removedResources);

        androidx.localbroadcastmanager.content.LocalBroadcastManager
                .getInstance(context).sendBroadcast(intent);
    }

    /**
     * Removes stored groups that no longer have a registered receiver.
     *
     * @param context the Android Context
     */
    public static void pruneUnregistered(Context context) {
        // Deletes every stored group that has no receiver in this process at the time of the call,
        // including groups stored before their register call.
        Set<? extends Map.Entry<String, ?>> resources = GroupChangeRegistry.getPreferences(context).getAll().entrySet();
        ArrayList<String> removals = new ArrayList<String>();
        // First get a list of removals.
        for (Map.Entry<String, ?> entry : resources) {
            String name = entry.getKey();
            if (!receivers.containsKey(name)) {
                // All resources that are no longer registered needs removal.
                removals.add(name);
            }
        }
        // Then, remove the resources that are no longer registered.
        SharedPreferences.Editor preferences = GroupChangeRegistry.getPreferences(context).edit();
        for (String removal : removals) {
            preferences.remove(removal);
        }
        preferences.commit();
    }

    /**
     * Gets the shared preferences for persisting registered groups.
     *
     * @param context the Android Context
     * @return preferences for persisting registered groups.
     */
    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("group-change-registry", Context.MODE_PRIVATE);
    }

    /**
     * Store a group in the registry. The resources are in JSON format as an
     * array.
     *
     * @param context the Android Context
     * @param group
     *            the name of the group.
     * @param resources
     *            the resources as a JSON array
     */
    public static void storeGroup(Context context, String group, String resources) {
        PendingGroupWriter.enqueue(context, group, resources);
    }

    /**
     * Register a listener for the given group.
     *
     * @param context the Android Context
     * @param observer
     *            the observer of the group changes.
     * @param groupName
     *            the name of the group to observe.
     */
    public static synchronized void register(Context context, LocaleListener observer, String groupName) {
        // Registering a name again replaces the earlier observer. The new receiver is registered
        // before the old one is unregistered.
        GroupChangeReceiver receiver = new GroupChangeReceiver(observer, groupName);
        androidx.localbroadcastmanager.content.LocalBroadcastManager
                .getInstance(context).registerReceiver(receiver, changeFilter);
        GroupChangeReceiver existing = GroupChangeRegistry.receivers.put(groupName, receiver);
        if (existing != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager
                    .getInstance(context).unregisterReceiver(existing);
        }
    }

    /**
     * Unregister an existing registration.
     *
     * @param context the Android Context
     * @param groupName
     *            the name of the group.
     */
    public static synchronized void unregister(final Context context, String groupName) {
        GroupChangeReceiver existing = receivers.remove(groupName);
        if (existing != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager
                    .getInstance(context).unregisterReceiver(existing);
            // The stored resources of the group are deleted from preferences on a background
            // thread. The receiver itself is unregistered right away.
            pendingRemovals.offer(groupName);
            if (!removalRunning) {
                removalRunning = true;

                // Run this on a background thread to avoid blocking the caller.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        drainPendingRemovals(context);
                    }
                }).start();
            }
        }
    }

    private static void drainPendingRemovals(Context context) {
        if (context == null) {
            Log.w(TAG, "Can not remove with null context!");
            return;
        }
        for (;;) {
            String groupName = null;
            try {
                // poll returns null on an empty queue, which ends the loop.
                groupName = pendingRemovals.poll();
            } catch (NoSuchElementException e) {
                Log.e(TAG, "Concurrency issue.", e);
            }
            if (groupName != null) {
                GroupChangeRegistry.getPreferences(context).edit().remove(groupName).commit();
            } else {
                synchronized (GroupChangeRegistry.class) {
                    if (pendingRemovals.isEmpty()) {
                        removalRunning = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Parse the resources from group, in JSON format.
     *
     * @param resources
     *            a JSON formatted array of resources.
     * @return a Set containing the resources.
     */
    protected static Set<String> parseResources(String resources) {
        // Input "[\"a\",\"b\"]" gives {a, b}. Null input gives an empty set. Malformed JSON gives
        // the strings read before the error.
        Set<String> registeredResources = new HashSet<String>();
        try {
            if (resources != null) {
                JSONArray resourcesArray = new JSONArray(resources);
                for (int i = 0; i < resourcesArray.length(); i++) {
                    registeredResources.add(resourcesArray.getString(i));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Failed to unmarshal group resources: " + resources, e);
        }
        return registeredResources;
    }

}
