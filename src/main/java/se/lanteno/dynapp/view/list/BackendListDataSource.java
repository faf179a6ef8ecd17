/*
 * Item-keyed paging source that fetches pages of JSON items through a CachedBackend. Each load
 * builds a path with a limit query, registers this object as the backend listener, and the
 * listener method that fires completes the stored callback. Loads are serialized through a queue,
 * so only one request is outstanding and the shared path, parameter and callback fields always
 * belong to it. Successful non-empty pages are recorded on a page stack, which loadBefore uses to
 * refetch the page before a given key. Unauthorized, data and error results all complete with an
 * empty page.
 */
package se.lanteno.dynapp.view.list;

import androidx.paging.ItemKeyedDataSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.view.auth.CachedBackend;
import timber.log.Timber;

/**
 * Loads the pages of a backend list through a {@link CachedBackend}.
 */
public final class BackendListDataSource extends ItemKeyedDataSource<String, JSONObject> implements CachedBackend.Listener {

    /**
     * Describes one loaded page: the key values of its first and last items, the path that fetched
     * it, and the key it was loaded after, which is null for the first page.
     */
    public static final class PageEntry {
        private final String firstKey;
        private final String lastKey;
        private final String pathWithQuery;
        private final String nextParam;

        public final String getNextParam() {
            return nextParam;
        }

        public final String getFirstKey() {
            return firstKey;
        }

        public final String getLastKey() {
            return lastKey;
        }

        public final String getPathWithQuery() {
            return pathWithQuery;
        }

        public PageEntry(String firstKeyValue, String lastKeyValue, String pathWithQuery, String nextParam) {
            this.firstKey = firstKeyValue;
            this.lastKey = lastKeyValue;
            this.pathWithQuery = pathWithQuery;
            this.nextParam = nextParam;
        }
    }

    /**
     * The key passed to the running load, or null for the initial load; recordPage uses it to
     * decide whether the page extends the stack.
     */
    private String currentParam;
    private final CachedBackend requestHandler;
    /**
     * Only the callback of the running request is kept.
     */
    private ItemKeyedDataSource.LoadCallback<JSONObject> callback;
    /**
     * Loads waiting for the running request to finish; also the lock guarding the loading flag.
     */
    private final ArrayDeque<Runnable> pendingLoads = new ArrayDeque<>();
    /**
     * True from the start of a load until its result is handled and no queued load remains.
     */
    private boolean loading;
    /**
     * The path of the running request, saved into the page entry on success.
     */
    private String currentPath;
    private final String key;
    /**
     * Recorded pages in load order; index i-1 is the page before index i.
     */
    private final ArrayList<PageEntry> pageStack;
    private final int pageSize;
    private final String path;
    private final String resultArrayKey;
    private final int timeout;

    /**
     * key names the item field used as the paging key and as the query parameter; resultArrayKey
     * names the array inside an object response.
     */
    public BackendListDataSource(String key, int pageSize, CachedBackend requestHandler, String path, int timeout, String resultArrayKey) {
        super();
        this.key = key;
        this.pageSize = pageSize;
        this.requestHandler = requestHandler;
        this.path = path;
        this.timeout = timeout;
        this.resultArrayKey = resultArrayKey;
        this.currentPath = "";
        this.pageStack = new ArrayList<>();
    }

    @Override
    public void onUnauthorized(int statusCode) {
        // Deregisters before the next queued load, which registers this listener again.
        requestHandler.removeListener(this);
        final ItemKeyedDataSource.LoadCallback<JSONObject> callback = this.callback;
        if (callback != null) {
            // An empty page is still delivered, so the paging library is not left waiting on a
            // callback.
            callback.onResult(new ArrayList<>());
        }
        runNextLoad();
    }

    /**
     * Handled like a failure: the response string is not read and an empty page is delivered.
     */
    @Override
    public void onData(String dataString, int statusCode) {
        requestHandler.removeListener(this);
        final ItemKeyedDataSource.LoadCallback<JSONObject> callback = this.callback;
        if (callback != null) {
            callback.onResult(new ArrayList<>());
        }
        runNextLoad();
    }

    @Override
    public void onSuccess(String dataString, int statusCode) {
        // A null body becomes "[]". That fails as an object and then yields an empty list through
        // the array branch; an object without resultArrayKey also yields an empty list.
        String dataStringContent = dataString != null ? dataString : "[]";
        final ArrayList<JSONObject> list = new ArrayList<>();
        try {
            final JSONObject content = new JSONObject(dataStringContent);
            final JSONArray contentArray = content.optJSONArray(resultArrayKey);
            if (contentArray != null) {
                final int cnt = contentArray.length();
                for (int i = 0; i < cnt; i++) {
                    list.add(contentArray.optJSONObject(i));
                }
            }
        } catch (JSONException ex) {
            // not an object, read the result as a plain array
            try {
                final JSONArray contentArray = new JSONArray(dataStringContent);
                final int cnt = contentArray.length();
                for (int i = 0; i < cnt; i++) {
                    list.add(contentArray.optJSONObject(i));
                }
            } catch (JSONException arrayEx) {
                Timber.e(arrayEx, "Could not read result as json array");
            }
        }
        // Recorded before runNextLoad, while currentPath and currentParam still describe this
        // response.
        recordPage(list);
        requestHandler.removeListener(this);
        final ItemKeyedDataSource.LoadCallback<JSONObject> callback = this.callback;
        if (callback != null) {
            callback.onResult(list);
        }
        runNextLoad();
    }

    @Override
    public void onError(String logMessage, int statusCode) {
        requestHandler.removeListener(this);
        final ItemKeyedDataSource.LoadCallback<JSONObject> callback = this.callback;
        if (callback != null) {
            callback.onResult(new ArrayList<>());
        }
        runNextLoad();
    }

    /**
     * Checks and sets the flag under the lock but runs the load outside it. If a request is
     * already out, the load waits in the queue and the call returns at once.
     */
    private void enqueueLoad(Runnable load) {
        synchronized (pendingLoads) {
            if (loading) {
                pendingLoads.add(load);
                return;
            }
            loading = true;
        }
        load.run();
    }

    /**
     * Takes the next queued load and keeps the flag set when one exists, so loads enqueued
     * meanwhile still wait. The flag is cleared only when the queue is empty.
     */
    private void runNextLoad() {
        final Runnable next;
        synchronized (pendingLoads) {
            next = pendingLoads.poll();
            loading = next != null;
        }
        if (next != null) {
            next.run();
        }
    }

    /**
     * Example: path "/items", key "id", params.key "42" and page size 20 give
     * "/items?id=42&limit=20".
     */
    @Override
    public void loadAfter(ItemKeyedDataSource.LoadParams<String> params, ItemKeyedDataSource.LoadCallback<JSONObject> callback) {
        final String format = "%s?%s=%s&limit=%d";
        // The path and callback are set when the load actually runs, not when it is queued, so
        // they never overwrite a request still in flight.
        enqueueLoad(() -> {
            currentPath = java.lang.String.format(format, Arrays.copyOf(new Object[]{path, key, (String) params.key, pageSize }, 4));
            this.callback = callback;
            this.currentParam = (String) params.key;
            requestHandler.addListener(this);
            requestHandler.load(currentPath, timeout);
        });
    }

    /**
     * Finds the recorded page whose first key equals the requested key and refetches the page
     * before it with that page's saved path and parameter.
     */
    @Override
    public void loadBefore(ItemKeyedDataSource.LoadParams<String> params, ItemKeyedDataSource.LoadCallback<JSONObject> callback) {
        boolean found = false;
        final int cnt = pageStack.size();
        // Starts at 1 because the first recorded page has no page before it.
        for (int i = 1; i < cnt; i++) {
            final BackendListDataSource.PageEntry entry = pageStack.get(i);
            if (Objects.equals(entry.getFirstKey(), (String) params.key)) {
                final String prevPath = pageStack.get(i - 1).getPathWithQuery();
                final String prevParam = pageStack.get(i - 1).getNextParam();
                enqueueLoad(() -> {
                    currentPath = prevPath;
                    this.callback = callback;
                    this.currentParam = prevParam;
                    requestHandler.addListener(this);
                    requestHandler.load(currentPath, timeout);
                });
                found = true;
                break;
            }
        }
        if (!found) {
            Timber.e("Could not find the correct path!!!");
            // Answered immediately with an empty list, outside the queue, so a running load is not
            // disturbed.
            callback.onResult(new ArrayList<>());
        }
    }

    /**
     * Always fetches the first page of the configured size; the requested initial key and size in
     * params are not used.
     */
    @Override
    public void loadInitial(ItemKeyedDataSource.LoadInitialParams<String> params, ItemKeyedDataSource.LoadInitialCallback<JSONObject> callback) {
        final String format = "%s?limit=%d";
        enqueueLoad(() -> {
            currentPath = java.lang.String.format(format, Arrays.copyOf(new Object[]{path, pageSize }, 2));
            this.callback = callback;
            // A null parameter marks this as the first page for recordPage.
            currentParam = null;
            requestHandler.addListener(this);
            requestHandler.load(currentPath, timeout);
        });
    }

    /**
     * Appends a page entry only if the page starts the stack or follows its last page. Example:
     * page 1 with keys "a".."j" is stored from the initial load; loadAfter with "j" matches its
     * last key and is stored as page 2; a refetch via loadBefore has a parameter that does not
     * equal the last page's last key, so nothing is added and no duplicate is stored.
     */
    public final void recordPage(ArrayList<JSONObject> list) {
        // an empty page has no first or last key to record
        if (list.isEmpty()) {
            return;
        }
        if (pageStack.isEmpty() && currentParam == null) {
            final BackendListDataSource.PageEntry pageKey = new BackendListDataSource.PageEntry(
                    CollectionsKt.first(list).optString(key),
                    CollectionsKt.last(list).optString(key),
                    currentPath,
                    currentParam
            );
            pageStack.add(pageKey);
        } else if (!pageStack.isEmpty() && Objects.equals(CollectionsKt.last(pageStack).getLastKey(), currentParam)) {
            final BackendListDataSource.PageEntry pageKey = new BackendListDataSource.PageEntry(
                    CollectionsKt.first(list).optString(key),
                    CollectionsKt.last(list).optString(key),
                    currentPath,
                    currentParam
            );
            pageStack.add(pageKey);
        }
    }

    @Override
    public String getKey(JSONObject item) {
        // Items without the key field get the empty string as their key.
        final String keyValue = item.optString(key, "");
        return keyValue;
    }
}
