/*
 * Adapter that shows the list controller's items through a CellBinder and keeps the selected
 * positions. A click either toggles an item's selection, when a selected-cell binding exists, or
 * opens the item's detail. onValuesChanged toggles every item whose field equals a term. Every
 * selection change posts the selected items as a JSON array on the view's selection topic, plus
 * one true-or-false event per select trigger. applyContent builds those triggers and the search
 * triggers from the list config; start subscribes them to EventBus2 and stop removes them.
 */
package se.lanteno.dynapp.view.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonNode;
import se.lanteno.dynapp.event.DestroyableComponent;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.FilterSubscriber;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.event.ViewStateSubscriber;
import se.lanteno.dynapp.view.KeyValueListener;
import timber.log.Timber;

/**
 * The {@link RecyclerView.Adapter} of a list, handling user interaction and selection.
 */
public final class SelectionListAdapter extends RecyclerView.Adapter<CellViewHolder> implements CellViewHolder.OnItemClickListener, CellViewHolder.OnItemLongClickListener, KeyValueListener, DestroyableComponent {

    /**
     * Gives access to the list controller, context, view id and cell bindings used throughout.
     */
    private final CellBinder handler;
    /**
     * Positions in the order they were selected; that order is the order of the published JSON
     * array.
     */
    private ArrayList<Integer> selectedIndices = new ArrayList<>();
    /**
     * Select triggers keyed by the topic resolved from each trigger's "topic" entry; a repeated
     * topic keeps only the last trigger.
     */
    private final HashMap<String, ViewStateSubscriber> selectTriggers = new HashMap<>();
    /**
     * Search triggers keyed by their own topic.
     */
    private final HashMap<String, FilterSubscriber> searchTriggers = new HashMap<>();

    public SelectionListAdapter(ListController _listController) {
        super();
        handler = new CellBinder(_listController);
    }

    private final String cellType(int i) {
        // The selected flag lets a selected row resolve to a different cell type than an
        // unselected one.
        final String cellType = BindingResolver.resolveTextFromSource(handler.getContext(), handler.getCellBinding(i, selectedIndices.contains(i)), new JsonNode(handler.getListController().getItem(i)));
        // An unresolved binding falls back to "cell-default".
        return cellType != null ? cellType : "cell-default";
    }

    /**
     * Example: selected positions [3, 1] give a JSON array holding item 3 and then item 1.
     */
    private final String selectionJson() {
        final JSONArray eventValue = new JSONArray();
        for (final int selected : selectedIndices) {
            eventValue.put(handler.getListController().getItem(selected));
        }
        String json = eventValue.toString();
        return json;
    }

    private final void publishSelection() {
        sendSelectionEvent();
        sendSelectTriggerEvents();
    }

    private final void sendSelectTriggerEvents() {
        final Context context = handler.getContext();
        // Without a context or a view id there is no topic to post on, so nothing is sent.
        if (context == null || handler.getViewId() == null) {
            return;
        }
        for (final ViewStateSubscriber selectTrigger : selectTriggers.values()) {
            final String viewId = handler.getViewId();
            // Example: view id "accounts" and trigger key "hasSavings" give
            // "event:view/accounts/selection/hasSavings".
            final String topic = "event:view/" + viewId + "/selection/" + selectTrigger.getKey();
            // The posted value is the text "true" or "false".
            String value = String.valueOf(selectTrigger.containsMatchingItems(handler.getListController().getContentSource(), selectedIndices));
            Event event = new Event(Scope.SCENE, topic, value, true);
            EventBus2.Companion.post(context, event);
        }
    }

    private final void sendSelectionEvent() {
        final Context context = handler.getContext();
        if (context == null || handler.getViewId() == null) {
            return;
        }
        final String topic = "event:view/" + handler.getViewId() + "/selection";
        final Event event = new Event(Scope.SCENE, topic, selectionJson(), true);
        EventBus2.Companion.post(context, event);
    }

    /**
     * True when every index in the given list is selected, and also when that list is empty.
     */
    private final boolean containsAllSelected(ArrayList<Integer> mathchingItems) {
        return selectedIndices.containsAll(mathchingItems);
    }

    public final void applyContent(ContentNode content) {
        // Existing triggers are unsubscribed while the maps still hold them; clearing first would
        // leave the old subscribers registered.
        stop();
        selectTriggers.clear();
        searchTriggers.clear();
        final JSONObject configSource = handler.getListController().getListConfig();
        if (configSource.has("selecttriggers")) {
            try {
                // A "selecttriggers" value that is not an array is logged, and no select trigger
                // is built.
                final JSONArray selectTiggersJson = configSource.getJSONArray("selecttriggers");
                final int cnt = selectTiggersJson.length();

                for (int i = 0; i < cnt; i++) {
                    try {
                        // Each entry needs the string fields "topic", "triggerid", "key" and
                        // "value", each resolved against the content; an entry missing one is
                        // logged and skipped.
                        final JSONObject selectTrigger = selectTiggersJson.getJSONObject(i);
                        final String key = BindingResolver.resolveTextFromString(handler.getContext(), selectTrigger.getString("topic"), content);

                        ViewStateSubscriber.Builder builder = new ViewStateSubscriber.Builder();
                        builder.setView(this);
                        builder.setKey(BindingResolver.resolveTextFromString(handler.getContext(), selectTrigger.getString("triggerid"), content));
                        builder.setAttribute(BindingResolver.resolveTextFromString(handler.getContext(), selectTrigger.getString("key"), content));
                        builder.setExpectedValue(BindingResolver.resolveTextFromString(handler.getContext(), selectTrigger.getString("value"), content));
                        final ViewStateSubscriber value = builder.build();
                        selectTriggers.put(key, value);
                    } catch (JSONException ex) {
                        Timber.e(ex, "Could not create select trigger");
                    }
                }
            } catch (JSONException e) {
                Timber.e(e, "Invalid %s configuration", "selecttriggers");
            }
        }
        if (configSource.has("searchtriggers")) {
            try {
                final JSONArray searchTriggersJson = configSource.getJSONArray("searchtriggers");
                final int cnt = searchTriggersJson.length();

                for (int i = 0; i < cnt; i++) {
                    try {
                        // Each search trigger is a plain string, which FilterSubscriber turns into
                        // a subscriber with its own topic.
                        final String value = searchTriggersJson.getString(i);
                        final FilterSubscriber searchTrigger = FilterSubscriber.create(handler.getListController(), handler.getContext(), value, content);
                        searchTriggers.put(searchTrigger.getTopic(), searchTrigger);
                    } catch (JSONException ex) {
                        Timber.e(ex, "Could not create search trigger");
                    }
                }
            } catch (JSONException e) {
                Timber.e(e, "Invalid %s configuration", "searchtriggers");
            }
        }
        // Subscribes the newly built triggers and replays their topics' last events.
        start();
    }

    public final ArrayList<Integer> getExpanded() {
        return handler.getExpandedPositions();
    }

    public final ArrayList<Integer> getSelected() {
        // Returns the adapter's own list, so changes made by the caller change the selection
        // directly.
        return selectedIndices;
    }

    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        final JsonNode content = new JsonNode(handler.getListController().getItem(position));
        final boolean selected = selectedIndices.contains(position);
        // The adapter serves as both the click and the long-click listener for each row.
        handler.bindItem(holder, position, content, selected, this, this);
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return handler.createViewHolder(parent, viewType);
    }

    public final void setExpanded(ArrayList<Integer> set) {
        handler.setExpandedPositions(set);
    }

    /**
     * Copies into the existing list; nothing is redrawn or published here.
     */
    public final void setSelected(ArrayList<Integer> selected) {
        selectedIndices.clear();
        selectedIndices.addAll(selected);
    }

    @Override
    public void onValuesChanged(String key, String searchTerm) {
        // An empty or null term leaves the selection unchanged.
        if (TextUtils.isEmpty(searchTerm)) {
            return;
        }
        // toggle the selection of all items whose value matches the search term
        final ArrayList<Integer> mathchingItems = new ArrayList<>();
        final int itemCount = handler.getListController().getItemCount();
        for (int i = 0; i < itemCount; i++) {
            final JSONObject item = handler.getListController().getItem(i);
            final String itemValue = item.optString(key);
            if (searchTerm.equals(itemValue)) {
                mathchingItems.add(i);
            }
        }
        // Example: items 0 and 2 match and the selection is [2, 5]. Not all matches are selected,
        // so the list becomes [5] and then [5, 0, 2]. The same term again finds both selected and
        // leaves [5]. No matches changes nothing, but the redraw and events still happen.
        if (containsAllSelected(mathchingItems)) {
            selectedIndices.removeAll(mathchingItems);
        } else {
            // Removing before adding keeps each index in the list only once.
            selectedIndices.removeAll(mathchingItems);
            selectedIndices.addAll(mathchingItems);
        }
        // Several rows may change, so the whole list is redrawn.
        notifyDataSetChanged();
        publishSelection();
    }

    @Override
    public boolean onItemLongClick(int index) {
        // Returns false, leaving the long click unhandled, when no long-press action is
        // configured.
        if (handler.getLongPressAction() != null) {
            final JsonNode node = new JsonNode(handler.getListController().getItem(index));
            return handler.runLongPressAction(node);
        } else {
            return false;
        }
    }

    @Override
    public void onItemClick(int index) {
        // A selected-cell binding turns clicks into selection toggles; without one a click opens
        // the item's detail instead.
        if (handler.getCellSelectedBinding() != null) {
            if (selectedIndices.contains(index)) {
                // Boxed so that remove deletes the value instead of the element at that position.
                selectedIndices.remove(Integer.valueOf(index));
            } else {
                selectedIndices.add(Integer.valueOf(index));
            }
            notifyItemChanged(index);
            publishSelection();
        } else {
            final JsonNode content = new JsonNode(handler.getListController().getItem(index));
            handler.openDetail(content);
        }
    }

    @Override
    public void destroy() {
        // Unsubscribes before clearing, for the same reason as in applyContent.
        stop();
        selectTriggers.clear();
        searchTriggers.clear();
    }

    @Override
    public void setContent(ContentNode content) {
        if (content == null) {
            // A null content is replaced by an empty JSON node so the trigger bindings still
            // resolve.
            applyContent(new JsonNode(new JSONObject()));
        } else {
            applyContent(content);
        }
    }

    @Override
    public int getItemCount() {
        return handler.getListController().getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The resolved cell type string is turned into a numeric view type for the RecyclerView.
        final String cellType = cellType(position);
        return handler.getViewType(cellType);
    }

    @Override
    public void start() {
        final Context context = handler.getContext();
        // Without a context nothing is subscribed.
        if (context != null) {
            for (Map.Entry<String, ViewStateSubscriber> entry : selectTriggers.entrySet()) {
                final String key = entry.getKey();
                final ViewStateSubscriber value = entry.getValue();
                EventBus2.Companion.subscribe(context, value, key);
                // The last event on the topic is replayed, so the trigger reflects state posted
                // before it subscribed.
                value.onEvent(EventBus2.Companion.getLastEvent(context, key));
            }
            for (Map.Entry<String, FilterSubscriber> entry : searchTriggers.entrySet()) {
                final String key = entry.getKey();
                final FilterSubscriber value = entry.getValue();
                EventBus2.Companion.subscribe(context, value, key);
                value.onEvent(EventBus2.Companion.getLastEvent(context, key));
            }
        }
    }

    @Override
    public void stop() {
        // The trigger maps are kept, so a later start can subscribe the same triggers again.
        final Context context = handler.getContext();
        if (context != null) {
            for (Map.Entry<String, ViewStateSubscriber> entry : selectTriggers.entrySet()) {
                final ViewStateSubscriber value = entry.getValue();
                EventBus2.Companion.unsubscribe(context, value);
            }
            for (Map.Entry<String, FilterSubscriber> entry : searchTriggers.entrySet()) {
                final FilterSubscriber value = entry.getValue();
                EventBus2.Companion.unsubscribe(context, value);
            }
        }
    }

}
