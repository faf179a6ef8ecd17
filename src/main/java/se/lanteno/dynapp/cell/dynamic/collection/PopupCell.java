/*
 * Opens a ListPopupWindow at a clicked anchor view and lists the items of a DynamicCollectionCell
 * through the inner ItemAdapter. The adapter and the menu width are fixed at construction and
 * reused by every popup the anchor opens, with a new window built on each click. Choosing a row
 * runs the delegate's item action, copied with the source node as selection content, and then
 * dismisses the popup. Row heights come from the layout's "rowheight", reloaded on each data
 * change, either as a binding resolved per node or as a fixed dp number.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.layouts.MenuWidthAware;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Cell representing an item popup. Attaches a ListPopupWindow to a view and inflates a dynamic
 * collection cell inside it.
 */
public class PopupCell {
  private static final String TAG = "h";

  private int menuWidth;
  private BaseAdapter adapter;

  public PopupCell(MenuWidthAware macroCell, Context context, String layoutName, String node, ContentNode source) {
    adapter = new ItemAdapter(context, layoutName, node, source);
    // The width is read once here and copied into an int field.
    menuWidth = macroCell.getMenuWidth();
  }

  public void attachPopup(View anchor) {
    anchor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final ListPopupWindow popup = new ListPopupWindow(view.getContext());
        popup.setAnchorView(view);
        popup.setAdapter(adapter);
        popup.setWidth(menuWidth);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The adapter type is checked before openItem is called, and the popup is dismissed
            // whether or not an action runs.
            if (adapterView.getAdapter() instanceof ItemAdapter) {
              ((ItemAdapter)adapterView.getAdapter()).openItem(position);
            }
            popup.dismiss();
          }
        });
        popup.show();
      }
    });
  }

  private class ItemAdapter extends BaseAdapter implements DataChangeListener {
    private final DynamicCollectionCell delegate;
    private final Context context;

    /**
     * This is set when "rowheight" in the layout is a JSON object; it is then resolved for each
     * node and takes priority over rowHeight.
     */
    private JSONObject rowHeightObject;

    /**
     * A fixed height in pixels from a numeric "rowheight", or 0 when there is none, when it is not
     * positive, or when "rowheight" is an object.
     */
    private int rowHeight;

    private final ContentNode source;

    ItemAdapter(Context context, String layoutName, String containingNode, ContentNode source) {
      this.context = context;
      this.source = source;

      delegate = new DynamicCollectionCell(this, context, layoutName, containingNode);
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
    public View getView(int i, View view, ViewGroup viewGroup) {
      ContentNode node = delegate.getContent().get(i);
      if (view == null) {
        view = delegate.createView(node, "cell", viewGroup, LayoutIds.dynamic_cell);
      }

      // The height is applied on every bind, so a recycled row takes the height of its new node.
      applyRowHeight(view, node);
      delegate.bindView(view, node);

      return view;
    }

    private void applyRowHeight(View view, ContentNode node) {
      int resRowHeight = resolveRowHeight(node);
      // A result of zero or less keeps the height from the layout.
      if (resRowHeight > 0) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = resRowHeight;
        view.setLayoutParams(params);
      }
    }

    private int resolveRowHeight(ContentNode node) {
      if (rowHeightObject != null) {
        String resolved = BindingResolver.resolveTextFromSource(context, rowHeightObject, node);
        try {
          // A resolved "40" gives 40dp in pixels; text that does not parse as a number is logged,
          // and the fixed rowHeight is used instead.
          return UiHelper.dpToPx(context, Double.parseDouble(resolved));
        } catch (NumberFormatException e) {
          Log.e(TAG, "Could not resolve row height");
        }
      }
      return rowHeight;
    }

    @Override
    public void onDataChanged() {
      // The row height is reloaded before the refresh, so rebinding uses the current layout.
      loadRowHeight();
      notifyDataSetChanged();
    }

    private void loadRowHeight() {
      if (delegate.getLayout() != null) {
        JSONObject layout = delegate.getLayout();

        rowHeightObject = layout.optJSONObject("rowheight");
        double optRowHeight = layout.optDouble("rowheight", 0);
        rowHeight = optRowHeight > 0 ? UiHelper.dpToPx(context, optRowHeight) : 0;
      }
    }

    public void openItem(int position) {
      Action action = delegate.createItemAction(position);
      if (action != null) {
        Action.ActionBuilder builder = new Action.ActionBuilder();
        // The delegate's action is copied and given the popup's source node as selection content
        // before it is built and run; a null action does nothing.
        builder.copyFrom(action);
        builder.setSelectionContent(source);
        builder.build(context).execute(context);
      }
    }
  }
}
