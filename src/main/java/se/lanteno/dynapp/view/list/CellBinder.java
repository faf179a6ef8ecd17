/*
 * Turns a list's JSON configuration into cell views and item behaviour for a paged list. The
 * constructor reads the layout, badge, binding and detail settings once from the ListController's
 * config. The adapter then works in a fixed order: getItemViewType picks a cell name through
 * getCellBinding and registers it with getViewType, createViewHolder builds a frame holding that
 * named cell, and bindItem binds content using cached binding registries. Clicks reach openDetail,
 * which builds an Action from the detail templates resolved against the item, and long presses
 * reach runLongPressAction. The expandedPositions list is handed to the RowHeightHelper and is
 * only ever refilled in place.
 */
package se.lanteno.dynapp.view.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.ActionHandlers;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellNotFoundException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.JsonUtils;
import se.lanteno.dynapp.view.RowHeightHelper;
import timber.log.Timber;

public final class CellBinder {
    private final ListController listController;

    /**
     * Holds one BindingRegistry per resolved item-bindings key. Each is built on first use and
     * reused for every later item with that key.
     */
    private final HashMap<String, BindingRegistry> bindingCache = new HashMap();

    /**
     * Source resolved per item to a cell name; it is built from "cell-default" when layout has no
     * non-empty "cell".
     */
    private final JSONObject cellBinding;

    /**
     * True when layout merely has the "expandedrowheight" key, whatever its value; it makes
     * createViewHolder add an icon view.
     */
    private final boolean hasExpandedRowHeight;

    /**
     * Configured once with the layout and the same expandedPositions instance that
     * setExpandedPositions later refills.
     */
    private final RowHeightHelper cellStyler;

    /**
     * Resolved per item to a path into the list config where that item's bindings array lives.
     */
    private final JSONObject itemBindings;

    private final JSONObject selectedItemBindings;


    /**
     * When present, every bound item also gets a badge bound from it.
     */
    private final JSONObject itemBadge;

    /**
     * Whether long clicks are enabled depends on a non-empty "action" string inside this object,
     * not on the object existing.
     */
    private final JSONObject longPressAction;

    /**
     * optString gives "" for absent keys, so each of these strings is empty rather than null when
     * its key is missing from the config.
     */
    private final String badgeCell;
    /**
     * Templates resolved against the clicked item in openDetail; an empty detailAction leaves
     * clicks disabled unless a selected cell binding exists.
     */
    private final String detailTitle;
    private final String detailContent;
    private final String detailParameter;
    private final String detailAction;
    private final String detailConfirm;
    private final String detailAffinity;
    private final String detailTarget;
    private final String detailConfig;
    private final String detailStatistics;
    private final String viewId;

    private final ThemeManager theme;

    /**
     * Equals cellBinding when no alternate is configured, so even and odd rows then resolve the
     * same cell name.
     */
    private final JSONObject cellAlternateBinding;
    /**
     * Null when no "cellselected" is configured; a non-null value alone is enough to enable
     * clicks.
     */
    private final JSONObject cellSelectedBinding;

    /**
     * Filled only through setExpandedPositions, which keeps this instance so the row-height helper
     * sees the new contents.
     */
    private final ArrayList<Integer> expandedPositions = new ArrayList<>();

    /**
     * Computed once from the same conditions that bindItem uses for its two listeners.
     */
    private final boolean hasClickAction;
    /**
     * When true, openDetail forwards the whole content source instead of resolving detailContent
     * for the item.
     */
    private final boolean forwardContent;

    // Cell names, indexed by view type
    private final ArrayList<String> viewTypes = new ArrayList<>();

    public CellBinder(ListController _listController) {
        listController = _listController;

        JSONObject listConfig = listController.getListConfig();

        theme = ThemeManager2.getTheme(listController.getContextForListView());

        // Layout may be absent; each read below checks for null so the defaults apply.
        JSONObject layout = listConfig.optJSONObject("layout");
        String cellBinding = layout != null ? layout.optString("cell") : null;
        if (!TextUtils.isEmpty(cellBinding)) {
            this.cellBinding = BindingResolver.toSource(cellBinding);
        } else {
            this.cellBinding = BindingResolver.toSource("cell-default");
        }

        String alternate = layout != null ? layout.optString("cellalternate") : null;
        if (TextUtils.isEmpty(alternate)) {
            this.cellAlternateBinding = this.cellBinding;
        } else {
            this.cellAlternateBinding = BindingResolver.toSource(alternate);
        }

        String selected = layout != null ? layout.optString("cellselected") : null;
        if (!TextUtils.isEmpty(selected)) {
            this.cellSelectedBinding = BindingResolver.toSource(selected);
        } else {
            this.cellSelectedBinding = null;
        }

        this.hasExpandedRowHeight = layout != null ? layout.has("expandedrowheight") : false;
        this.badgeCell = layout != null ? layout.optString("badgecell") : null;

        this.itemBadge = listConfig.optJSONObject("itembadge");

        cellStyler = new RowHeightHelper(listController.getContextForListView());
        cellStyler.configure(layout, expandedPositions);

        // Both keys default to "itembindings", so selected items use the normal bindings unless
        // "selecteditembindingskey" is set.
        this.itemBindings = BindingResolver.toSource(listConfig.optString("itembindingskey", "itembindings"));
        this.selectedItemBindings = BindingResolver.toSource(listConfig.optString("selecteditembindingskey", "itembindings"));

        this.longPressAction = listConfig.optJSONObject("longpressaction");
        this.detailAction = listConfig.optString("detailaction");
        this.detailTitle = listConfig.optString("detailtitle");
        this.detailContent = listConfig.optString("detailcontent");
        this.detailParameter = listConfig.optString("detailparameter");
        this.detailConfirm = listConfig.optString("detailconfirm");
        this.detailConfig = listConfig.optString("detailconfig");
        this.detailAffinity = listConfig.optString("detailaffinity");
        this.detailTarget = listConfig.optString("detailtarget");
        this.detailStatistics = listConfig.optString("detailstatistics");
        this.forwardContent = listConfig.optBoolean("forwardcontent", false);

        // Cells react to touches if there is a detail action, a long press action or a selected cell
        this.hasClickAction = !TextUtils.isEmpty(this.detailAction) || !TextUtils.isEmpty(this.longPressAction != null ? this.longPressAction.optString("action") : null) || this.cellSelectedBinding != null;

        this.viewId = listConfig.optString("viewid");
    }

    /**
     * Resolves the item's bindings key, then returns the registry cached under it or builds one
     * from the config array found at that path. An empty key or no array at the path gives
     * BindingRegistry.EMPTY, which is not cached, so the lookup is repeated for the next item.
     */
    private BindingRegistry resolveItemBindings(ContentNode content, boolean selected) {
        String key = BindingResolver.resolveTextFromSource(listController.getContextForListView(), this.itemBindings, content);
        // For selected items the selected key replaces the one just resolved.
        if (selected) {
            key = BindingResolver.resolveTextFromSource(listController.getContextForListView(), this.selectedItemBindings, content);
        }

        if (TextUtils.isEmpty(key)) {
            Timber.w("No item bindings key for item %s", content);
            return BindingRegistry.EMPTY;
        } else {
            BindingRegistry binding = this.bindingCache.get(key);
            if (binding != null) {
                return binding;
            } else {
                JSONArray bindings = JsonUtils.getJSONArrayByPath(this.listController.getListConfig(), key);
                if (bindings == null) {
                    Timber.w("No item bindings for item %s", content);
                    return BindingRegistry.EMPTY;
                } else {
                    // The state is set before caching, so every item sharing this key reuses the
                    // same prepared registry.
                    binding = new BindingRegistry(bindings);
                    binding.setState(this.listController.getApp());
                    this.bindingCache.put(key, binding);
                    return binding;
                }
            }
        }
    }

    /**
     * Takes the "title" bound by the unselected bindings and falls back to resolving detailTitle
     * against the item when that is empty.
     */
    private String resolveTitle(ContentNode content) {
        BindingRegistry bindingsRows = this.resolveItemBindings(content, false);
        String title = bindingsRows.getBoundValue(listController.getContextForListView(), "title", content);
        if (TextUtils.isEmpty(title)) {
            title = BindingResolver.resolveTextFromString(listController.getContextForListView(), this.detailTitle, content);
        }

        return title;
    }

    /**
     * Binds the content first, then the optional badge, then sets both listeners; each listener is
     * enabled by the same conditions that make up hasClickAction.
     */
    public final void bindItem(CellViewHolder holder, int position, ContentNode content, boolean selected, CellViewHolder.OnItemClickListener itemClickListener, CellViewHolder.OnItemLongClickListener itemLongClickListener) {
        BindingRegistry bindingsRows = this.resolveItemBindings(content, selected);
        holder.bind(content, this.listController, position, this.theme, this.cellStyler, bindingsRows);
        if (this.itemBadge != null) {

            holder.bindBadge(this.listController, this.itemBadge, content);
        }

        holder.setItemClickListener(!TextUtils.isEmpty(this.detailAction) || this.cellSelectedBinding != null, position, itemClickListener);
        holder.setItemLongClickListener(!TextUtils.isEmpty(this.longPressAction != null ? this.longPressAction.optString("action") : null), position, itemLongClickListener);
    }

    /**
     * viewType must be an index earlier handed out by getViewType, or the list lookup throws. The
     * badge cell, when the provider knows it, becomes the frame and must have a FrameLayout root;
     * a failed build is logged and the default cell_frame layout is used instead.
     */
    public final CellViewHolder createViewHolder(ViewGroup parent, int viewType) {
        String viewName = this.viewTypes.get(viewType);
        CellProvider cellHandler = ActionHandlers.getHandler(listController.getContextForListView());
        FrameLayout frame = null;
        if (!TextUtils.isEmpty(this.badgeCell) && cellHandler.hasCell(this.badgeCell)) {
            try {

                frame = (FrameLayout)cellHandler.createCell(this.listController.getContextForListView(), this.badgeCell, parent);
            } catch (CellBuildException e) {
                Timber.e(e, "Invalid badge configuration");
            } catch (CellNotFoundException e) {
                Timber.e(e, "No configuration for badge");
            }
        }

        LayoutInflater inflater;
        if (frame == null) {
            inflater = LayoutInflater.from(this.listController.getContextForListView());
            frame = (FrameLayout)inflater.inflate(LayoutIds.cell_frame, parent, false);
            BadgeHelper.initMenuBadge(frame, ThemeManager2.getTheme(this.listController.getContextForListView()));
        }

        // Every new holder starts with its badge container hidden.
        ViewGroup badge = frame != null ? (ViewGroup) frame.findViewById(ViewIds.badge) : null;
        if (badge != null) {
            badge.setVisibility(View.GONE);
        }

        // Creates the named cell view inside the frame using the cell_content layout.
        View v = ActionHandlerProvider.getActionHandler(this.listController.getContextForListView()).createNamedView(this.listController.getContextForListView(), frame, viewName, LayoutIds.cell_content, null, null, null);

        // The created view must carry layout params, since their height is moved to the frame.
        ViewGroup.LayoutParams fromChild = v.getLayoutParams();

        // The frame takes the cell's height and the cell fills the frame
        frame.getLayoutParams().height = fromChild.height;
        fromChild.height = ViewGroup.LayoutParams.MATCH_PARENT;
        CellViewHolder holder = new CellViewHolder(frame);
        holder.setContentView(v);
        // Only lists with "expandedrowheight" in their layout get the extra icon view.
        if (this.hasExpandedRowHeight) {
            holder.addIconView(parent.getContext());
        }

        // The background is locked when the cell handler has a theme for this cell name.
        holder.setBackgroundLocked(ActionHandlers.getHandler(parent.getContext()).hasTheme(viewName));

        holder.setHasClickAction(this.hasClickAction);
        return holder;
    }

    public final JSONObject getCellSelectedBinding() {
        return this.cellSelectedBinding;
    }

    public final Context getContext() {
        return listController.getContextForListView();
    }

    public final ArrayList<Integer> getExpandedPositions() {
        return this.expandedPositions;
    }

    public final ListController getListController() {
        return this.listController;
    }

    public final JSONObject getLongPressAction() {
        return longPressAction;
    }

    // Odd rows use the alternate binding
    public final JSONObject getCellBinding(int position, boolean isSelected) {
        // The selected binding wins only when configured; otherwise parity decides, e.g. position
        // 4 gives cellBinding and position 3 gives cellAlternateBinding.
        if (this.cellSelectedBinding != null && isSelected) {
            return this.cellSelectedBinding;
        } else {
            return position % 2 == 0 ? this.cellBinding : this.cellAlternateBinding;
        }
    }

    public final String getViewId() {
        return this.viewId;
    }

    // Registers unknown cell names and returns the index as view type
    public final int getViewType(String name) {
        // Indices follow first-seen order and are never removed, so a name keeps its index:
        // "cell-default" then "cell-big" get 0 and 1, and "cell-default" again returns 0.
        int index = this.viewTypes.indexOf(name);
        if (index == -1) {
            this.viewTypes.add(name);
            index = this.viewTypes.size() - 1;
        }
        return index;
    }

    /**
     * Builds and runs the detail Action at once: the title comes from resolveTitle, and the
     * content is either the whole content source or detailContent resolved for this item. The
     * default affinity is set before the resolved detailAffinity is applied.
     */
    public final void openDetail(ContentNode content) {
        Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
        actionBuilder.setTitle(this.resolveTitle(content));
        Context context = listController.getContextForListView();
        if (this.forwardContent) {
            actionBuilder.setContentList(listController.getContentSource());
        } else {
            actionBuilder.setContentResolved(context, this.detailContent, content);
        }

        actionBuilder.setActionResolved(context, this.detailAction, content);
        actionBuilder.setParameterResolved(context, this.detailParameter, content);
        actionBuilder.setConfirm(context, this.detailConfirm, content);
        actionBuilder.setConfigResolved(context, this.detailConfig, content);
        actionBuilder.setSelectionContent(content);
        actionBuilder.setDefaultAffinity(this.listController.getApp());
        actionBuilder.setAffinityResolved(context, this.detailAffinity, content);
        actionBuilder.setTargetResolved(context, this.detailTarget, content);
        actionBuilder.setStatisticsResolved(context, this.detailStatistics, content);
        Action detailAction = actionBuilder.build(context);

        detailAction.execute(context);
    }

    /**
     * Applies the long-press JSON to a fresh builder with the item as content; the returned
     * execute result tells the caller whether the long press was handled.
     */
    public final boolean runLongPressAction(ContentNode content) {
        Action.ActionBuilder actionBuilder = new Action.ActionBuilder();
        actionBuilder.applyJson(listController.getContextForListView(), this.longPressAction, content, true);
        actionBuilder.setDefaultAffinity(this.listController.getApp());
        return actionBuilder.execute(listController.getContextForListView());
    }

    /**
     * Replaces the contents in place; passing the list from getExpandedPositions leaves it empty,
     * because clear runs before the copy.
     */
    public final void setExpandedPositions(ArrayList<Integer> expanded) {
        this.expandedPositions.clear();
        this.expandedPositions.addAll(expanded);
    }
}
