/*
 * Backs a configurable collection view: it holds the JSON configuration, the content provider and
 * a ContentLoader, and gives an adapter item data, view-type indices, views, bindings and item
 * actions. The configuration arrives either inline as JSON or as a named "config-" resource loaded
 * by JsonLoadTask and registered for sync updates; applyConfig then refreshes layout, provider,
 * scroll key and content in that order. When ContentLoader reports a result, onLoaded chooses
 * between a full refresh of the owner, per-item selection updates and a delayed scroll. attach and
 * destroy pair up to acquire and release the provider, the change receiver and the sync
 * registration.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.JsonLoadTask;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellChangeReceiver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentProvider2;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.JsonUtils;
import timber.log.Timber;

public class DynamicCollectionCell implements LocaleListener, JsonLoadTask.Callback, CellChangeReceiver.Listener, ContentLoader.LoadListener {
    /**
     * Random per instance; it is the id used for sync registration and compared against in
     * onLocaleChanged.
     */
    private String instanceId = UUID.randomUUID().toString();
    /**
     * Size of the last loaded content, used by onLoaded to tell additions or removals apart from
     * in-place changes.
     */
    private int itemCount = 0;

    public DynamicCollectionCell(DataChangeListener listener, Context context, String configString, Object content) {
        this.listener = listener;
        this.context = context;
        this.content = content;
        contentLoader = new ContentLoader();
        bindingCache = new HashMap<>();
        setConfig(configString);
    }

    private ContentProvider2 dataSource;
    private CellChangeReceiver dynamicCell;
    private JSONObject layout;
    private boolean registered;
    /**
     * Resolved layout names in first-seen order; a name's position in this list is its view type
     * index.
     */
    private ArrayList<String> viewKeys = new ArrayList<>();
    private DataChangeListener listener;
    private final Context context;
    /**
     * Either the caller's content object or, when none was given, the config's "content" string;
     * once set it is kept across config reloads.
     */
    private Object content;
    private ContentLoader contentLoader;
    private JSONObject config;
    private String configName;

    // Content provider key and the item key used to find the scroll position
    private String sourceKey;
    private String scrollKey;

    // RecyclerView to scroll once content is loaded
    private RecyclerView recyclerView;

    // Binding registry cache
    private Map<String, BindingRegistry> bindingCache;
    /**
     * Needed whenever the config changes, because cached registries were built from the old
     * config's arrays.
     */
    private void clearBindings() {
        bindingCache.clear();
    }

    /**
     * Order matters: updateSource must run before updateContent because the loader is handed
     * dataSource, and scrollKey must be set first because onLoaded can run synchronously inside
     * updateContent.
     */
    private void applyConfig(JSONObject newConfig) {
        config = newConfig;
        clearBindings();
        updateLayout();
        updateSource();
        scrollKey = BindingResolver.resolveTextFromString(context, config.optString("scrollkey"), null);
        updateContent();
    }

    /**
     *
     * @param item that will let us find a binding registry for it
     * @return the item's binding registry, or BindingRegistry.EMPTY if there is none
     */
    private BindingRegistry getItemBindings(ContentNode item) {
        // The bindings key is itself a binding resolved against each item, so different items can
        // use different registries; it defaults to "itembindings".
        JSONObject itemBindingsSource = BindingResolver.toSource(config.optString("itembindingskey", "itembindings"));
        String key = BindingResolver.resolveTextFromSource(context, itemBindingsSource, item);

        if (TextUtils.isEmpty(key)) {
            Timber.w("No item bindings key for item %s", item);
            return BindingRegistry.EMPTY;
        }

        // Registries are cached by resolved key, so items sharing a key share one instance until
        // the next config change.
        BindingRegistry existing = bindingCache.get(key);
        if (existing != null)
            return existing;

        // The key is a path into config; a missing key or path returns BindingRegistry.EMPTY,
        // which is not cached, so the lookup repeats for such items.
        JSONArray jsonArray = JsonUtils.getJSONArrayByPath(config, key);
        if (jsonArray == null) {
            Timber.w("No item bindings for item %s", item);
            return BindingRegistry.EMPTY;
        }

        BindingRegistry registry = new BindingRegistry(jsonArray);
        bindingCache.put(key, registry);

        return registry;
    }

    private void bindCell(String elementName) {
        // The change receiver is created and registered on the first view only; every view name it
        // watches leads back to onCellsChanged.
        if (dynamicCell == null) {
            dynamicCell = new CellChangeReceiver(context, this);
            dynamicCell.register();
        }
        dynamicCell.watchCell(elementName);
    }

    private void releaseCell() {
        if (dynamicCell != null) {
            dynamicCell.unregister();
            dynamicCell = null;
        }
    }

    private void releaseSource() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
        // Cleared even when no provider existed, so the next updateSource always creates a new
        // provider.
        sourceKey = null;
    }

    private String resolveValue(ContentNode data, String viewType) {
        // The layout maps a view type to a binding string resolved against the item; with no
        // layout the result is null.
        if (layout != null) {
            String key = layout.optString(viewType);
            return BindingResolver.resolveTextFromString(context, key, data);
        }
        return null;
    }

    private void setConfig(String configString) {
        if (configString != null) {
            // A "config-" prefix names a stored configuration, loaded on a worker thread and
            // applied later in onJsonLoaded.
            if (configString.startsWith("config-")) {
                // Register for updates of the named configuration, then load it
                configName = configString;
                ResourceLoader.recordSyncFile(context, this, instanceId);
                ResourceLoader.recordSyncEntry(context, instanceId, configString);
                registered = true;
                JsonLoadTask task = new JsonLoadTask(context, this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, configName);
            }
            else {
                try {
                    applyConfig(new JSONObject(configString));
                } catch (JSONException e) {
                    Timber.e(e, "Configuration not a valid JSONObject");
                }
            }
        }

        // Until a named config arrives, or when the JSON is invalid, config is an empty object, so
        // later optString calls find no keys instead of hitting null.
        if (config == null)
            config = new JSONObject();
    }

    private void updateLayout() {
        if (config != null) {
            layout = config.optJSONObject("layout");
        }
    }

    private void updateContent() {
        if (config != null) {
            if (content == null) {
                //Can be both Object and String
                content = config.optString("content", null);
            }
            contentLoader.loadContent(context, content, dataSource, config, this);
        }
    }

    private void updateSource() {
        // A provider is kept while the config names the same one, so reapplying a config does not
        // close and recreate it.
        if (sourceKey != null && sourceKey.equals(CellConfig.getContentProvider(config)))
            return;

        releaseSource();

        sourceKey = CellConfig.getContentProvider(config);
        dataSource = ContentProviderFactory.create(context, sourceKey);
        dataSource.setListener(this);
    }

    /////////////////////////////////////////////////////////////////////////
    // Listener callbacks
    /////////////////////////////////////////////////////////////////////////
    @Override
    public void onCellsChanged() {
        // A watched view definition changed, so the owner redraws everything.
        listener.onDataChanged();
    }

    @Override
    public void onLocaleChanged(String language) {
        // Load config and content again
        if (!TextUtils.isEmpty(language) && language.equals(instanceId)) {
            JsonLoadTask task = new JsonLoadTask(context, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, configName);
        }
        else
            updateContent();
    }

    /**
     * Load listener for ContentLoader
     */
    @Override
    public void onLoaded() {
        ContentArray content = contentLoader.getContent();

        //If items are added or removed, we'll notify the adapter that the dataset has changed
        boolean shouldScroll = false;
        // Example: itemCount 3 and a new size of 5 give a full refresh and allow scrolling; size 3
        // again with a SelectableItems listener calls selectItem for each changed index, and any
        // other listener gets a full refresh. Only a size change sets shouldScroll.
        if (content != null && content.size() != itemCount) {
            itemCount = content.size();
            listener.onDataChanged();
            shouldScroll = true;
        }
        else if (content == null) {
            itemCount = 0;
            listener.onDataChanged();
        }
        else {
            if (listener instanceof SelectableItems) {
                ArrayList<Integer> changedIndices = contentLoader.getChangedIndices();
                for (int i = 0; i < changedIndices.size(); i++) {
                    ((SelectableItems) listener).selectItem(changedIndices.get(i));
                }
            }
            else {
                listener.onDataChanged();
            }
        }

        // Scrolling needs a resolved "scrollvalue", a scroll key, a size change and an attached
        // RecyclerView.
        final String lookForValue = BindingResolver.resolveTextFromString(context, config.optString("scrollvalue"), null);
        if (TextUtils.isEmpty(lookForValue) || TextUtils.isEmpty(scrollKey) || !shouldScroll || recyclerView == null)
            return;

        // The first item whose scrollKey field equals the value wins; the scroll is posted to the
        // main looper after 100 ms and rechecks recyclerView, which may have been detached in
        // between.
        for (int i=0; i<content.size();i++) {
            ContentNode node = content.get(i);
            String valueAtKey = node.getString(scrollKey);
            if (lookForValue.equals(valueAtKey)) {
                final int position = i;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {public void run() {
                    if (recyclerView != null)
                        recyclerView.smoothScrollToPosition(position);
                }}, 100);
                break;
            }
        }
    }

    /**
     * Load listener for JsonLoadTask
     */
    @Override
    public void onJsonLoaded(JSONObject data) {
        applyConfig(data);
    }

    /////////////////////////////////////////////////////////////////////////
    // Access methods, relays or passes through to delegate
    /////////////////////////////////////////////////////////////////////////
    public void attach() {
        // Re-register for configuration updates if needed
        if (!registered && configName != null) {
            // After destroy this restores the sync registration, and because releaseSource cleared
            // sourceKey, updateSource then creates a new provider.
            ResourceLoader.recordSyncFile(context, this, instanceId);
            ResourceLoader.recordSyncEntry(context, instanceId, configName);
            registered = true;
        }
        updateSource();
    }

    public void bindView(View view, ContentNode data) {
        BindingRegistry registry = getItemBindings(data);
        registry.bindAll(context, view, data);
    }

    public int getViewIndex(ContentNode data, String viewType) {
        // Items resolving to the same layout name share an index and new names are appended, so
        // indices stay stable for the cell's life, e.g. "row" then "header" map to 0 and 1.
        String resolvedValue = resolveValue(data, viewType);
        if (!viewKeys.contains(resolvedValue)) {
            viewKeys.add(resolvedValue);
        }
        return viewKeys.indexOf(resolvedValue);
    }

    public JSONObject getConfig() {
        return config;
    }

    public ContentArray getContent() {
        return contentLoader.getContent();
    }

    public Action createItemAction(int position) {
        // position must lie within the loaded content; getContent returns null before any load.
        ContentNode data = getContent().get(position);
        try {
            JSONObject object = config.getJSONObject("itemaction");
            Action.ActionBuilder b = new Action.ActionBuilder();
            b.applyJson(context, object, data, true);
            return b.build(context);
        } catch (JSONException e) { // If itemaction is not set, fall back to detail*
            // Each detail key is resolved against the item, and the item itself is attached as
            // selection content.
            Action.ActionBuilder b = new Action.ActionBuilder();
            b.setActionResolved(context, config.optString("detailaction"), data);
            b.setParameterResolved(context, config.optString("detailparameter"), data);
            b.setConfigResolved(context, config.optString("detailconfig"), data);
            b.setContentResolved(context, config.optString("detailcontent"), data);
            b.setAffinityResolved(context, config.optString("detailaffinity"), data);
            b.setConfirm(context, config.optString("detailconfirm"), data);
            b.setTargetResolved(context, config.optString("detailtarget"), data);
            b.setStatisticsResolved(context, config.optString("detailstatistics"), data);
            b.setTitleResolved(context, config.optString("detailtitle"), data);
            b.setSelectionContent(data);
            return b.build(context);
        }
    }

    public JSONObject getLayout() {
        return layout;
    }

    public View createView(ContentNode data, String viewType, ViewGroup parent, int index) {
        String viewKey = resolveValue(data, viewType);
        // Watching the view name makes changes to its definition reach onCellsChanged.
        bindCell(viewKey);
        if (!viewKeys.contains(viewKey)) {
            viewKeys.add(viewKey);
        }
        return ActionHandlerProvider.getActionHandler(context).createNamedView(context, parent, viewKey, index, null, null, null);
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void detachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public void destroy() {
        // Undoes attach in turn: sync entry, provider, then change receiver; attach can set them
        // up again.
        if (registered) {
            ResourceLoader.removeSyncEntry(context, instanceId);
            registered = false;
        }
        releaseSource();
        releaseCell();
    }

    public void setContent(Object content) {
        // Replaces the content source and reloads with the current config and provider.
        this.content = content;
        updateContent();
    }
}
