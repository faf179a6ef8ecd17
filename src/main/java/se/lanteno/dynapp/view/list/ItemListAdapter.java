/*
 * Paged RecyclerView adapter for JSON items. It wraps each item in a JsonNode and hands view-type
 * choice, holder creation, binding and both kinds of click to one CellBinder, acting as its own
 * click listeners. Paged diffing compares items by the config's "pagingkey", which defaults to
 * "index".
 */
package se.lanteno.dynapp.view.list;

import android.view.ViewGroup;

import androidx.paging.PagedListAdapter;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.JsonNode;

public final class ItemListAdapter extends PagedListAdapter<JSONObject, CellViewHolder> implements CellViewHolder.OnItemClickListener, CellViewHolder.OnItemLongClickListener {
    private final CellBinder cellBinder;
    private final JsonDiffCallback diffCallback;

    public ItemListAdapter(ListController _listController) {
        this(_listController, new JsonDiffCallback());
    }

    /**
     * Keeps the callback passed to super so the paging key can be set on it after super runs.
     */
    private ItemListAdapter(ListController _listController, JsonDiffCallback _diffCallback) {
        super(_diffCallback);
        diffCallback = _diffCallback;
        cellBinder = new CellBinder(_listController);
        diffCallback.setPagingKey(_listController.getListConfig().optString("pagingkey", "index"));
    }

    // Binds the item at the position to the holder
    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        JsonNode node = new JsonNode(getItem(position));
        // Items are always bound as unselected, so selected bindings are never applied through
        // this adapter.
        cellBinder.bindItem(holder, position, node, false, this, this);
    }

    // Creates a holder for the given view type
    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The second argument is the view type from getItemViewType, not a list position.
        return this.cellBinder.createViewHolder(parent, position);
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Without a long-press action it returns false, leaving the long press unconsumed.
        if (this.cellBinder.getLongPressAction() != null) {
            return this.cellBinder.runLongPressAction(new JsonNode(getItem(position)));
        }
        return false;
    }

    @Override
    public void onItemClick(int position) {
        this.cellBinder.openDetail(new JsonNode(getItem(position)));
    }

    // View type of the cell name resolved for the item
    @Override
    public int getItemViewType(int position) {
        // Row parity picks the cell or alternate binding; a null resolved name falls back to
        // "cell-default".
        JSONObject binding = cellBinder.getCellBinding(position, false);
        JsonNode node = new JsonNode(getItem(position));
        String viewName = BindingResolver.resolveTextFromSource(cellBinder.getContext(), binding, node);
        if (viewName == null) {
            viewName = "cell-default";
        }

        return this.cellBinder.getViewType(viewName);
    }
}
