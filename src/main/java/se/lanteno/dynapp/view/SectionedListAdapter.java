/*
 * Base list adapter whose rows mix three kinds of objects: String section titles (view type 0),
 * Boolean markers (type 1) and content items (type 2). buildRows turns content plus JSON bindings
 * into such a row list and records a theme for each marker and a header position. setItems
 * installs a list as both the full and the visible set, and SearchFilter narrows the visible set
 * to content nodes whose search-key values contain the query. getRowView renders headers and
 * markers itself and returns null for content rows.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Supports the content elements items, header and separator.
 */
public abstract class SectionedListAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = SectionedListAdapter.class.getSimpleName();
    
    /**
     * Row position of the header marker set by buildRows, or -1 when there is none.
     */
    private int headerIndex = -1;
    /**
     * Unfiltered rows, and the list SearchFilter searches.
     */
    private List<Object> allItems = new ArrayList<Object>();
    /**
     * Rows the adapter reports. This is the same list as allItems until a filter result replaces
     * it.
     */
    private List<Object> visibleItems = new ArrayList<Object>();
    /**
     * Built on the first header inflation and shared by all later header views.
     */
    private GradientDrawable headerGradient = null;
    /**
     * Maps a marker's row position to the binding JSON that produced it. buildRows rebuilds it
     * each time it takes the binding path.
     */
    private HashMap<Integer, JSONObject> markerThemes;
    private Filter filter = null;
    private Set<String> searchKeys = null;
    
    private ScreenMode mode = ScreenMode.UNKNOWN;
    
    private class MarkerView extends View {
        private Paint paint;
        private Path path;
        private PathEffect dashEffect;
        private boolean solid;

        MarkerView(Context context) {
            super(context);
            initPaint();
        }

        private void initPaint() {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            path = new Path();
        }

        /**
         * The dash pattern is 4dp drawn, then a 4dp gap, converted to pixels. It is applied only
         * when solid is false.
         */
        public void configure(int color, boolean solid) {
            this.solid = solid;
            Integer lineLength = UiHelper.dpToPxRounded(getContext(), 4);
            dashEffect = new DashPathEffect(new float[]{lineLength.floatValue(), lineLength.floatValue()}, 0);
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Integer stroke = getMeasuredHeight();
            Integer width = getMeasuredWidth();
            // The stroke is 1.5 times the view height and runs along half the height, so a
            // 2px-high view gets a 3px stroke at y=1.
            paint.setStrokeWidth(stroke * 1.5f);
            if (!solid) {
                paint.setPathEffect(dashEffect);
            }
            path.moveTo(0, stroke * 0.5f);
            path.lineTo(width, stroke * 0.5f);
            canvas.drawPath(path, paint);
        }
    }

    // A key/value binding that yields a marker once the content stops matching it.
    private class BindingRow {
        private String key;
        private String value;
        /**
         * Set once this binding has emitted its marker, after which it emits no more.
         */
        private boolean consumed;
        /**
         * Set once a node has carried the binding's value, and cleared when the marker is emitted.
         */
        private boolean matched;
        /**
         * The marker from a boundary binding marks the header position.
         */
        private boolean boundary;
        BindingRow(JSONObject mapping) throws JSONException {
            readFrom(mapping);
            boundary = false;
        }

        /**
         * b sets boundary directly, while the one-argument constructor leaves it false.
         */
        BindingRow(JSONObject mapping, boolean b) throws JSONException {
            readFrom(mapping);
            this.boundary = b;
        }

        private void readFrom(JSONObject mapping) throws JSONException {
            consumed = false;
            matched = false;
            key = mapping.getString("key");
            value = mapping.getString("value");
        }
    }

    /**
     * Builds the rows from the content, inserting a marker (<tt>Boolean.TRUE</tt>) where the value
     * of a binding stops matching. Each marker keeps the binding that produced it as its theme.
     * @param cells       the item layout descriptor
     * @param content     the content to show in the view
     * @param headerBind  the headerbinding placed at the end of the binding list
     * @param bindings    the binding list
     */
    protected List<Object> buildRows(SectionTitle cells, ContentArray content,
            JSONObject headerBind, JSONArray bindings) {
        // Reset first, so a call that takes the grouped or plain path reports no header.
        headerIndex = -1;
        if (cells != null && cells.hasSection()) {
            // Grouped cells build their own rows
            CellGrouper grouper = new CellGrouper(cells, content);
            return grouper.buildItems();
        }

        if (headerBind != null || bindings != null) {
            // Header handling and the trailing marker apply when there is a headerbinding or
            // exactly one binding.
            boolean separatorsAndHeader = headerBind != null || (bindings != null && bindings.length() == 1);
            try {
                List<Object> items = new ArrayList<Object>();
                markerThemes = new HashMap<Integer, JSONObject>();
                List<BindingRow> bindingRows = new ArrayList<BindingRow>();
                JSONArray markerJsons;
                if (bindings != null) {
                    // Works on a copy, so appending headerBind leaves the caller's array as it
                    // was. The copy stays index-aligned with bindingRows, which lets jx below pick
                    // each row's theme.
                    markerJsons = new JSONArray(bindings.toString());
                    for (int ix = 0; ix < markerJsons.length(); ix++) {
                        bindingRows.add(new BindingRow(markerJsons.getJSONObject(ix)));
                    }
                    if (headerBind != null) {
                        markerJsons.put(headerBind);
                        bindingRows.add(new BindingRow(headerBind, true));
                    }
                    // Without a headerBind, a single binding acts as the boundary
                    if (headerBind == null && markerJsons.length() == 1) {
                        // Reached only with exactly one binding, so last is 0 and that binding
                        // becomes the boundary.
                        int last = markerJsons.length() - 1;
                        BindingRow marker = bindingRows.get(last);
                        marker.boundary = true;
                        bindingRows.set(last, marker);
                    }
                } else {
                    markerJsons = new JSONArray();
                    markerJsons.put(headerBind);
                    bindingRows.add(new BindingRow(headerBind, true));
                }

                // Example with one binding of key status and value open, and nodes with status
                // open, open, closed: the rows become node0, node1, a marker, node2, the marker at
                // position 2 takes that binding as its theme, and headerIndex is 2.
                if (content != null) for (int ix = 0; ix < content.size(); ix++) {
                    ContentNode node = content.get(ix);
                    int jx        = 0;
                    for (BindingRow bindingRow : bindingRows) {
                        // A binding first matches a node with its value. The first later node
                        // whose value differs then gets one marker inserted before it.
                        if (!bindingRow.consumed && !bindingRow.matched && bindingRow.value.equals(node.getString(bindingRow.key))) {
                            bindingRow.matched = true;
                        }
                        if (!bindingRow.consumed && bindingRow.matched && !bindingRow.value.equals(node.getString(bindingRow.key))) {
                            if (separatorsAndHeader && bindingRow.boundary) {
                                headerIndex = items.size();
                            }
                            // Keyed by the marker's own row position, which equals items.size()
                            // before the add.
                            markerThemes.put(items.size(), markerJsons.getJSONObject(jx));
                            items.add(true);
                            bindingRow.consumed = true;
                            bindingRow.matched = false;
                        }
                        jx++;
                    }
                    // In this path, content rows are wrapped with their position in the content.
                    items.add(new IndexedContent(node, ix));
                }

                // If no boundary marker appeared, a trailing marker becomes the header position,
                // so with header handling on, headerIndex is never -1 on return.
                if (separatorsAndHeader) {
                    if (headerIndex == -1) {
                        headerIndex = items.size();
                        items.add(true);
                    }
                }
                return items;
            } catch (JSONException e) {
                Log.e(TAG, "Error in boundary marker configuration", e);
            }
        }

        // No separators, append and map one to one
        List<Object> items = new ArrayList<Object>();
        // Plain rows hold the content nodes themselves, unwrapped.
        if (content != null) for (int ix = 0; ix < content.size(); ix++) {
            items.add(content.get(ix));
        }
        return items;
    }

    public View getSectionHeaderView(View convertView, ViewGroup parent, LayoutInflater inflater, ThemeManager themeManager, String section) {
        View view = convertView;
        if (view == null) {
            // Theme colours and the gradient are applied only to newly inflated views, while
            // recycled ones just get a new title.
            view = inflater.inflate(LayoutIds.sectionHeaderLayout, parent, false);
            int[] colors = { themeManager.getColor("tableSectionHeaderGradientStart"),
                    themeManager.getColor("tableSectionHeaderGradientEnd") };
            if (headerGradient == null) {
                headerGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            }
            ((SectionHeaderView)view).applyTheme(themeManager, headerGradient);
        }
        ((SectionHeaderView) view).setTitle(section);
        return view;
    }

    /**
     * @return the index of the item that is a header marker, or -1
     */
    public int getHeaderIndex() {
        return headerIndex;
    }

    @Override
    public int getCount() {
        if (visibleItems != null) {
            return visibleItems.size();
        } else {
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int index) {
        if (visibleItems != null && visibleItems.size() > 0) {
            return visibleItems.get(index);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int ix) {
        // Ids are row positions, so they change when filtering changes the visible rows.
        return ix;
    }

    @Override
    public int getItemViewType(int ix) {
        Object item = getItem(ix);
        // Anything other than a String or a Boolean counts as a content row.
        int viewType = 2;
        if (item instanceof String) {
            viewType = 0;
        } else if (item instanceof Boolean) {
            viewType = 1;
        }
        return viewType;
    }

    public ScreenMode getMode() {
        return mode;
    }

    /**
     * @return false while there are search keys and items, even if the search filter matches none.
     */
    @Override
    public boolean isEmpty() {
        // Keeps the adapter from reporting empty while searching, so a query with no hits does not
        // make the list show its empty view.
        if (searchKeys != null && searchKeys.size() > 0 && allItems.size() > 0) {
            return false;
        } else {
            return super.isEmpty();
        }
    }

    protected Set<String> getSearchKeys() {
        return searchKeys;
    }

    public View getRowView(int ix, View row, ViewGroup parent, LayoutInflater inflater, ThemeManager themeManager, Context context) {
        int viewType = getItemViewType(ix);
        if (viewType == 0) {
            return getSectionHeaderView(row, parent, inflater, themeManager, (String) getItem(ix));
        } else if (viewType == 1) {
            // Markers without a theme entry, or whose theme has neither type nor theme, get the
            // plain marker layout.
            JSONObject theme = markerThemes.get(ix);
            if (theme != null && (theme.has("type") || theme.has("theme"))) {
                String typeSpecifier = "tableMarker";
                // Any type other than dash, including none, draws solid lines.
                boolean solid = !"dash".equals(theme.optString("type"));
                LinearLayout markerPanel = (LinearLayout) inflater.inflate(LayoutIds.markerLayout, parent, false);
                JSONObject markerTheme = theme.optJSONObject("theme");
                int markers = 1;
                if (markerTheme != null) {
                    // Missing values default to the colour name tableMarker and one line.
                    typeSpecifier = markerTheme.optString("color", "tableMarker");
                    markers = markerTheme.optInt("numberOfLines", 1);
                }
                // Each line is 1.5dp tall. The first has no top margin, and each later one sits
                // 1dp below the previous.
                ViewGroup.LayoutParams firstParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        UiHelper.dpToPx(context, 1.5));
                LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        UiHelper.dpToPx(context, 1.5));
                nextParams.setMargins(0, UiHelper.dpToPxRounded(context, 1), 0, 0);
                for (int jx = 0; jx < markers; jx++) {
                    MarkerView markerView = new MarkerView(context);
                    markerView.configure(themeManager.getColor(typeSpecifier), solid);
                    if (jx > 0) {
                        markerPanel.addView(markerView, nextParams);
                    } else {
                        markerPanel.addView(markerView, firstParams);
                    }
                }
                return markerPanel;
            } else if (row == null || row instanceof LinearLayout) {
                View view = inflater.inflate(LayoutIds.plainMarkerLayout, parent, false);
                themeManager.setBackground(context, view, "tableMarker");
                return view;
            } else {
                return row;
            }
        }
        // Content rows get null here.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three values getItemViewType returns.
        return 3;
    }

    public void setItems(List<Object> items) {
        // Both fields point to the same list until a filter result replaces visibleItems.
        allItems = items;
        visibleItems = items;
    }

    /**
     * A null mode is stored as {@link ScreenMode#UNKNOWN}.
     */
    public void setMode(ScreenMode mode) {
        if (mode == null) {
            mode = ScreenMode.UNKNOWN;
        }
        this.mode = mode;
    }

    protected void setSearchKeys(JSONArray searchjson) {
        // Null or empty input clears the keys, which turns filtering off. Unreadable entries are
        // logged and skipped.
        if (searchjson != null && searchjson.length() > 0) {
            searchKeys = new HashSet<String>();
            for (int ix = 0; ix < searchjson.length(); ix++) {
                try {
                    searchKeys.add(searchjson.getString(ix));
                } catch (JSONException ex) {
                    Log.e(TAG, "Could not parse search key", ex);
                }
            }
        } else {
            searchKeys = null;
        }
    }

    private class SearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filterInput) {
            FilterResults results = new FilterResults();
            Set<String> filterKeys = getSearchKeys();
            // With no query or no keys, every row, headers and markers included, is shown again.
            if (filterInput == null || (filterInput.length() == 0) || filterKeys == null || filterKeys.size() < 1) {
                results.values = allItems;
                results.count = allItems.size();
            } else {
                // The match is a case-insensitive substring test, so query ab matches a resolved
                // value of xABy.
                String query = filterInput.toString().toLowerCase();
                List<Object> hits = new ArrayList<Object>();
                // Only ContentNode rows can match, so headers and markers drop out of filtered
                // results.
                for (Object item : allItems) {
                    if (item instanceof ContentNode) {
                        ContentNode node = (ContentNode)item;
                        for (String key : filterKeys) {
                            String resolvedValue = ValueResolver.resolveString(null, node, key);
                            if (!TextUtils.isEmpty(resolvedValue) && resolvedValue.toLowerCase().contains(query)) {
                                hits.add(node);
                                // One matching key is enough, and the break keeps the node from
                                // being added twice.
                                break;
                            }
                        }
                    }
                }
                results.values = hits;
                results.count = hits.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence filter, FilterResults results) {
            visibleItems = (List<Object>) results.values;
            // With no hits, the data set is invalidated rather than just reported as changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
