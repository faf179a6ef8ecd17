/*
 * Adds resource ids to per-group sets stored by GroupChangeRegistry, doing the writes on a
 * background worker. enqueue puts a write on a concurrent queue and starts a thread only when no
 * worker is running. For each write, the worker reads the group's JSON array from preferences,
 * adds the id to the parsed set and commits the array back. The running flag changes only under
 * the class lock, and the worker rechecks the queue under that lock before stopping, so a write
 * queued while the worker exits starts a new thread instead of being left behind.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

class PendingGroupWriter {

    private static final String TAG = "e";

    /**
     * Read and written only while holding the PendingGroupWriter class lock.
     */
    private static boolean running = false;

    private static Queue<PendingWrite> queue = new ConcurrentLinkedQueue<PendingWrite>();

    /**
     * Force pending writes to be processed.
     */
    static void drain() {
        // Runs on the calling thread until the queue is empty, then clears running.
        processQueue();
    }

    /**
     * Queues a resource for the given group key and starts a worker thread if none is running.
     */
    public static synchronized void enqueue(Context context, String groupId, String resourceId) {
        // The write is offered before running is checked, so a worker that is still alive picks it
        // up.
        queue.offer(new PendingWrite(context, groupId, resourceId));
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }).start();
    }

    /**
     * Falls back to "[]" if marshalling fails; the order of the ids follows the set's iteration.
     */
    private static String toJsonArray(Set<String> resources) {
        String result = "[]";
        try {
            JSONArray rArray = new JSONArray();
            for (String r : resources) {
                rArray.put(r);
            }
            result = rArray.toString();
        } catch (Exception e) {
            Log.w(TAG, "Failed to marshal group resources: " + resources, e);
        }
        return result;
    }

    private static void processQueue() {
        while (true) {
            PendingWrite work;
            try {
                work = queue.poll();
            } catch (NoSuchElementException e) {
                Log.e(TAG, "Concurrency issue.", e);
                work = null;
            }
            // poll returned nothing; emptiness is confirmed under the lock that enqueue also holds
            // before the worker stops.
            if (work == null) {
                synchronized (PendingGroupWriter.class) {
                    if (queue.isEmpty()) {
                        running = false;
                        break;
                    }
                }
                // An item arrived between poll and the lock, so the loop keeps going.
                continue;
            }
            // Writes without a context are dropped with a warning.
            if (work.context == null) {
                Log.w(TAG, "Can not register with null context!");
                continue;
            }
            String json = GroupChangeRegistry.getPreferences(work.context).getString(work.key, null);
            Set<String> resources = GroupChangeRegistry.parseResources(json);
            // The set ignores duplicates, so adding an id that is already stored leaves the array
            // unchanged.
            resources.add(work.value);
            // commit runs synchronously, so the next write for the same key reads this value.
            GroupChangeRegistry.getPreferences(work.context).edit()
                    .putString(work.key, toJsonArray(resources)).commit();
        }
    }

    /**
     * One queued addition: key is the group id and value is the resource id.
     */
    private static class PendingWrite {

        protected Context context;

        protected String key;

        protected String value;

        private PendingWrite(Context context, String key, String value) {
            this.context = context;
            this.key = key;
            this.value = value;
        }
    }
}
