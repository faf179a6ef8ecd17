package se.lanteno.dynapp.view.list;

import android.view.ViewGroup;

import d.r.i_2;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.JsonNode;

public final class ItemListAdapter extends i_2<JSONObject, CellViewHolder> implements CellViewHolder.OnItemClickListener, CellViewHolder.OnItemLongClickListener {
    private final CellBinder cellBinder;
    private static final JsonDiffCallback diffCallback = new JsonDiffCallback();

    public ItemListAdapter(ListController _listController) {
        super(diffCallback);
        cellBinder = new CellBinder(_listController);
        // Items are matched on this config key, or on "index" when the list config names none.
        diffCallback.setPagingKey(_listController.getListConfig().optString("pagingkey", "index"));
    }

    // Binds the item at the position to the holder
    @Override
    public void u(CellViewHolder holder, int position) {
        JsonNode node = new JsonNode(F(position));
        cellBinder.bindItem(holder, position, node, false, this, this);
    }

    // Creates a holder for the given view type
    @Override
    public CellViewHolder w(ViewGroup parent, int position) {
        return this.cellBinder.createViewHolder(parent, position);
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Without a configured long-press action, the press is reported as not handled.
        if (this.cellBinder.getLongPressAction() != null) {
            return this.cellBinder.runLongPressAction(new JsonNode(F(position)));
        }
        return false;
    }

    @Override
    public void onItemClick(int position) {
        this.cellBinder.openDetail(new JsonNode(F(position)));
    }

    // View type of the cell name resolved for the item
    @Override
    public int k(int position) {
        // The selected flag is false here, so only position parity picks the binding.
        JSONObject binding = cellBinder.getCellBinding(position, false);
        JsonNode node = new JsonNode(F(position));
        String viewName = ValueResolver.resolveTextFromSource(cellBinder.getContext(), binding, node);
        // A binding that resolves to no text falls back to the default cell name.
        if (viewName == null) {
            viewName = "cell-default";
        }

        // The view type is an index into CellBinder's name registry, which createViewHolder maps
        // back to the name.
        return this.cellBinder.getViewType(viewName);
    }
}
