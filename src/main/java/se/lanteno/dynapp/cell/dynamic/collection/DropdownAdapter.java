/*
 * Feeds a spinner with content nodes held by a DynamicCollectionCell delegate, which reports
 * changes back through onDataChanged. Each change refreshes the spinner and then passes the new
 * content to every registered ItemsListener, such as a SelectionApplier that picks the matching
 * item again. The collapsed view and the dropdown rows come from different layouts, "cell" and
 * "dropdowncell". Views are created only when no recycled view is passed in, so the row height and
 * the arrow frame are set up once per view, while binding happens on every call.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Adapter for dropdown spinner. The selected item's view is wrapped in a frame with a tinted
 * arrow, while dropdown rows use their own cell layout and row height.
 */
public class DropdownAdapter extends BaseAdapter implements DataChangeListener {
  private final LayoutInflater inflater;
  /**
   * The color is applied to the arrow image in the collapsed view's frame with SRC_ATOP, which
   * keeps the arrow's shape and replaces its color.
   */
  private final int tint;

  private final DynamicCollectionCell delegate;

  private final List<ItemsListener> listeners = new ArrayList<>();

  public DropdownAdapter(Context context, String layoutName, String containingNode, int tint) {
    this.tint = tint;

    inflater = LayoutInflater.from(context);
    delegate = new DynamicCollectionCell(this, context, layoutName, containingNode);
  }

  private void applyDropdownHeight(View view, ContentNode node) {
    JSONObject layoutJson = delegate.getLayout();
    // "rowheight" is resolved against the node, so it can be a literal or a binding; the result is
    // read as dp, so "48" becomes 48dp in pixels. An empty result leaves the inflated height in
    // place.
    String dropdownHeight = BindingResolver.resolveTextFromString(view.getContext(), layoutJson.optString("rowheight"), node);
    if (!TextUtils.isEmpty(dropdownHeight)){
      double rowHeight = Double.parseDouble(dropdownHeight);
      view.getLayoutParams().height = UiHelper.dpToPx(view.getContext(), rowHeight);
    }
  }

  private View wrapInLayout(View row, ViewGroup parent) {
    FrameLayout frameLayout = (FrameLayout) inflater.inflate(LayoutIds.dropdown_frame, parent, false);
    // The frame takes over the row's height and the row then fills the frame, so the size from the
    // cell layout moves to the outer view.
    frameLayout.getLayoutParams().height = row.getLayoutParams().height;
    row.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    frameLayout.addView(row, 0);

    ImageView imageView = (ImageView) frameLayout.findViewById(ViewIds.dropdown_arrow);
    imageView.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);

    return frameLayout;
  }

  @Override
  public void onDataChanged() {
    notifyDataSetChanged();

    for (ItemsListener listener : listeners) {
      listener.onItemsChanged(delegate.getContent());
    }
  }

  public void addListener(ItemsListener listener) {
    // Adding the same listener twice has no effect.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void release() {
    delegate.destroy();
  }

  @Override
  public int getCount() {
    return delegate.getContent() != null ? delegate.getContent().size() : 0;
  }

  @Override
  public Object getItem(int i) {
    return delegate.getContent() != null ? delegate.getContent().get(i) : null;
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getDropDownView(int i, View convertView, ViewGroup parent) {
    ContentNode node = delegate.getContent().get(i);
    if (convertView == null) {
      convertView = delegate.createView(node, "dropdowncell", parent, LayoutIds.dynamic_cell);
      // The height is applied only when the view is new, so a recycled view keeps the height
      // worked out for the node it was first made for.
      applyDropdownHeight(convertView, node);
    }
    delegate.bindView(convertView, node);
    return convertView;
  }

  @Override
  public View getView(int i, View convertView, ViewGroup parent) {
    ContentNode node = delegate.getContent().get(i);
    if(convertView == null) {
      final View content = delegate.createView(node, "cell", parent, LayoutIds.spinner_cell);
      convertView = wrapInLayout(content, parent);
    }
    delegate.bindView(convertView, node);
    return convertView;
  }

  public interface ItemsListener {
    void onItemsChanged(ContentArray data);
  }
}
