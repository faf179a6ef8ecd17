/*
 * A RecyclerView adapter that shows the content nodes held by a DynamicCollectionCell delegate,
 * which it creates with itself as the change listener. When attached to a RecyclerView it reads
 * the square-items and max-items tags from that view and then hands the view to the delegate.
 * Views are created per view type through the delegate and can be wrapped in a SquareFrameLayout.
 * Binding and click actions also go through the delegate. Changes reported by the delegate arrive
 * in onDataChanged and trigger a full refresh.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.view.container.SquareFrameLayout;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CellViews> implements SelectableItems {
  private final DynamicCollectionCell delegate;

  /**
   * Both values come from the RecyclerView's tags in onAttachedToRecyclerView and are null until
   * then.
   */
  private Boolean wrapItems;
  private Integer maxItems;

  private String key;

  public CollectionAdapter(Context context, String key, Object dataSource) {
    this.key = key;
    this.delegate = new DynamicCollectionCell(this, context, key, dataSource);

  }

  private void onItemClicked(View view, int viewPosition) {
    delegate.createItemAction(viewPosition).execute(view.getContext());
  }

  /**
   * A null key matches only a null name, so key null with name "a" gives true, and key null with
   * name null gives false.
   */
  public boolean differsFrom(String name) {
    if (key == null) {
      return name != null;
    }
    return !key.equals(name);
  }

  @Override
  public void onBindViewHolder(CellViews cellViews, int viewPos) {
    delegate.bindView(cellViews.itemView, delegate.getContent().get(viewPos));
  }

  @Override
  public CellViews onCreateViewHolder(ViewGroup parent, int viewType) {
    // The view is built for the first item of this view type.
    ContentNode node = null;
    // The search stops at the first counted position with a matching type, so with a maxItems cap,
    // items past the cap are not searched.
    for (int pos = 0; pos < getItemCount() && node == null; pos++) {
      if (getItemViewType(pos) == viewType) {
        node = delegate.getContent().get(pos);
      }
    }
    View view = delegate.createView(node, "cell", parent, LayoutIds.dynamic_cell);
    // GridCell sets this tag; when it is true, the cell view goes inside a SquareFrameLayout and
    // that frame becomes the holder's item view.
    if (wrapItems) {
      final SquareFrameLayout layout = new SquareFrameLayout(parent.getContext());
      UiHelper.insertViewIntoGroup(layout, view);
      view = layout;
    }
    return new CellViews(view);
  }

  public void release() {
    delegate.destroy();
  }

  public void setData(Object dataSource) {
    delegate.attach();
    delegate.setContent(dataSource);
  }

  @Override
  public void onDataChanged() {
    notifyDataSetChanged();
  }

  @Override
  public void selectItem(int view) {
    notifyItemChanged(view);
  }

  @Override
  public int getItemCount() {
    if (delegate.getContent() == null) return 0;
    // The count is capped at the max-items tag: 10 nodes with maxItems 6 show 6, and 10 nodes with
    // maxItems 12 show all 10.
    if ((maxItems == null) || (maxItems >= delegate.getContent().size())) {
      return delegate.getContent().size();
    }
    return maxItems;
  }

  @Override
  public int getItemViewType(int position) {
    ContentNode node = delegate.getContent().get(position);
    // The index the delegate returns for this node's "cell" layout is used as the view type, so
    // nodes that give the same index share recycled holders.
    return delegate.getViewIndex(node, "cell");
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);

    // RecyclerView calls this when the adapter is set, before it creates any holder, so wrapItems
    // is already read when onCreateViewHolder uses it.
    this.wrapItems = (Boolean)recyclerView.getTag(ViewIds.collection_square_items);
    this.maxItems = (Integer)recyclerView.getTag(ViewIds.collection_max_items);

    delegate.attachRecyclerView(recyclerView);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);

    delegate.detachRecyclerView(recyclerView);
  }

  class CellViews extends RecyclerView.ViewHolder implements View.OnClickListener {
    CellViews(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // The holder's current adapter position is passed on, and the delegate turns it into an
      // action that runs with the clicked view's context.
      onItemClicked(view, getAdapterPosition());
    }
  }
}
