/*
 * Turns a collection source into a ContentArray plus an optional parent item, then tells a
 * LoadListener once the result is in place. loadContent accepts a JSON object, a JSON array or a
 * string. A string holding JSON, or a binding that resolves to text, is parsed at once; any other
 * string is localized and fetched on a thread pool through a ContentProvider2 by the inner
 * ContentLoadTask. Every completed path ends in applyContent or clearContent, which also track
 * which positions changed since the previous load, so callers should read getContent,
 * getCurrentItem and getChangedIndices inside or after onLoaded.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.util.CellConfig;
import timber.log.Timber;

public class ContentLoader {

    /**
     * Null until a load succeeds, and null again after any load that finds no array.
     */
    public ContentArray getContent() {
        return content;
    }

    public interface LoadListener {
        void onLoaded();
    }

    private ContentArray content;
    private ContentNode currentItem;
    private ContentLoadTask loadTask;
    /**
     * Written only by applyContent and clearContent; holds positions whose item differs from the
     * previous content at the same position.
     */
    private ArrayList<Integer> changedIndices = new ArrayList<>();

    private void clearContent() {
        changedIndices.clear();
        content = null;
    }

    /**
     * Compares with the previous content only when both are non-null and of equal size, e.g. old
     * [a,b,c] and new [a,x,c] give changed indices [1]. A size change or a null on either side
     * leaves the list empty, and DynamicCollectionCell.onLoaded treats a size change as a full
     * refresh.
     */
    private void applyContent(ContentArray newContent) {
        changedIndices.clear();
        if (newContent != null && content != null) {
            if (newContent.size() == content.size()) {
                for (int i = 0; i < newContent.size(); i++) {
                    if (!newContent.get(i).equals(content.get(i))) {
                        changedIndices.add(i);
                    }
                }
                content = newContent;
            }
            else {
                content = newContent;
            }
        }
        else {
            content = newContent;
        }
    }

    public ArrayList<Integer> getChangedIndices() {
        return changedIndices;
    }

    public ContentNode getCurrentItem() {
        return currentItem;
    }

    public void loadContent(Context context, Object source, ContentProvider2 loader, JSONObject config, LoadListener listener) {
        // Reset first so a parent item from an earlier load never survives a load that has none.
        currentItem = null;
        // Strings return early because loadFromString, or the task it starts, calls the listener
        // itself.
        if (source instanceof String) {
            loadFromString(context, (String)source, loader, config, listener);
            return;
        }
        else if (source instanceof JSONObject) {
            currentItem = new JsonNode((JSONObject)source);
            // The object itself becomes the current item, and its item array is read from the key
            // CellConfig gives for this config.
            JSONArray contentJSON = ((JSONObject)source).optJSONArray(CellConfig.getItemContentKey(config));
            if (contentJSON != null) {
                applyContent(new JsonArrayNode(contentJSON));
            }
            else {
                clearContent();
            }
        }
        else if (source instanceof JSONArray) {
            applyContent(new JsonArrayNode((JSONArray)source));
        }
        else {
            clearContent();
        }

        // Synchronous branches notify right away, including when the source is null or of another
        // type and the content was cleared.
        listener.onLoaded();
    }

    public void loadFromString(Context context, String content, ContentProvider2 loader, JSONObject config, LoadListener listener) {
        // We only want to run one load task at a time
        if (loadTask != null) {
            //Won't do anything if already done
            loadTask.cancel(true);
            // A cancelled AsyncTask does not run onPostExecute, so a slow earlier fetch cannot
            // overwrite the result of this newer one.
            loadTask = null;
        }

        // A null string does nothing: content is left as it was and the listener is not called.
        if (content != null) {
            // The content may be a binding source that resolves to text
            try {
                // Parse failures are expected here for plain keys and arrays and are ignored; only
                // an object with a "type" field is resolved as a binding, and a null resolution
                // keeps the original string.
                JSONObject json = new JSONObject(content);
                if (json.has("type")) {
                    final String textFromBinding = BindingResolver.resolveTextFromSource(context, json, null);
                    if (textFromBinding != null) {
                        content = textFromBinding;
                    }
                }
            } catch (JSONException ignored) {}

            // The first character chooses the path: '[' is parsed as the item array, '{' as a
            // parent item whose array sits under the configured key, and anything else is a
            // provider key loaded asynchronously.
            if (content.startsWith("[")) {
                try {
                    applyContent(new JsonArrayNode(new JSONArray(content)));
                } catch (JSONException e) {
                    clearContent();
                    Timber.e(e, "Can not read content");
                }
                listener.onLoaded();
            }
            else if (content.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(content);
                    currentItem = new JsonNode(json);
                    JSONArray contentJSON = json.optJSONArray(CellConfig.getItemContentKey(config));
                    if (contentJSON != null) {
                        applyContent(new JsonArrayNode(contentJSON));
                    }
                    else {
                        clearContent();
                    }
                } catch (JSONException e) {
                    clearContent();
                    Timber.e(e, "Can not read content");
                }
                listener.onLoaded();
            }
            else {
                content = BindingResolver.localize(content);
                loadTask = new ContentLoadTask(loader, listener, config);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
            }
        }
    }

    /**
     * Loads content asynchronously from the given provider and applies it when done.
     */
    public class ContentLoadTask extends AsyncTask<String, Void, Object> {
        private LoadListener listener;
        private String key;
        private ContentProvider2 loader;

        public ContentLoadTask(ContentProvider2 loader, LoadListener listener, JSONObject config) {
            this.listener = listener;
            this.loader = loader;
            // The item array key is resolved when the task is created, so a later config change
            // does not affect this task.
            key = CellConfig.getItemContentKey(config);
        }

        @Override
        protected Object doInBackground(String... urls) {
            // Runs on a worker thread; with no argument, or when the provider throws IOException,
            // null is returned and onPostExecute clears the content.
            if (urls.length == 0)
                return null;

            try {
                return loader.load(urls[0]);
            } catch (IOException e) {
                Timber.e(e, "Could not load content");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object data) {
            // Runs on the main thread and writes the outer loader's fields directly; clearing
            // loadTask marks that no load is in flight.
            currentItem = null;
            loadTask = null;
            // A ContentNode result is a parent item whose array is read by key, a ContentArray
            // result is used as the items directly, and anything else, null included, clears the
            // content.
            if (data instanceof ContentNode) {
                currentItem = (ContentNode)data;
                try {
                    applyContent(((ContentNode)data).getArray(key));
                }
                catch (ContentNotFoundException e) {
                    clearContent();
                    Timber.w(e, "No items in content");
                }
            }
            else if (data instanceof ContentArray) {
                applyContent((ContentArray)data);
            }
            else {
                Timber.w("Can't resolve content for %s", (data != null ? data.getClass().getSimpleName() : "null"));
                clearContent();
            }
            listener.onLoaded();
        }
    }
}
