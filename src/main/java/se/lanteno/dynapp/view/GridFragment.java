/*
 * Shows a content array as a grid of cells and keeps it current. onCreateView inflates the grid
 * and the empty-message view, registers a cell-change receiver and an unread/state observer, and
 * then loads the cells. Each load applies spacing and hands runBackgroundTask a holder: reset sets
 * the empty message and column layout and saves the scroll state, getContent collects badges and
 * builds the adapter, and setContent watches the adapter's cells and installs it. A load is
 * triggered by a locale change, a cell change, or an unread or state broadcast when the adapter is
 * not a BaseAdapter. onDestroyView unregisters both receivers.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ContentHolder;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.UnreadBroadcastReceiver;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.WindowInsets;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellChangeReceiver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.ViewUtils;

public class GridFragment extends BaseContentFragment implements CellChangeReceiver.Listener {

    /**
     * Factory for master-pane grids; each fragment it creates has the action attached through
     * withAction before it is returned.
     */
    public static class GridFragmentFactory implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.MASTER;
        }

        @Override
        public GridFragment createFragment(Action action) {
            GridFragment f = new GridFragment();
            BaseContentFragment.withAction(f, action);
            return f;
        }
    }

    private static final String TAG = GridFragment.class.getSimpleName();
    private GridView gridView;
    private TextView emptyView;
    private CellChangeReceiver cellManager;
    /**
     * Top window inset in pixels, added to the grid's top padding by applySpacing and refreshed in
     * onBackgroundChanged.
     */
    private int topPadding = 0;
    /**
     * Refreshes the grid when unread counts or item states change, using the badge keys gathered
     * in bindContent.
     */
    private UnreadBroadcastReceiver dataObserver = new UnreadBroadcastReceiver() {

        // A BaseAdapter only needs to redraw its existing items; any other adapter forces a full
        // reload that restores the scroll position.
        private void notifyAdapter() {
            ListAdapter adapter = getListView().getAdapter();
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            } else {
                loadCells(true);
            }
        }

        @Override
        public void onUnreadCountsChanged(Set<String> counts) {
            notifyAdapter();
        }

        @Override
        public void onItemStateChanged(String bindingKey) {
            notifyAdapter();
        }

        @Override
        public void onItemsStateChanged(Set<String> bindingKeys) {
            notifyAdapter();
        }
    };

    /**
     * Called when locale has been set
     */
    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        // Whether the scroll position survives the reload depends on the "keepstateonreload" list
        // setting.
        loadCells(keepStateOnReload());
    }

    /**
     * Called when cell content has changed (badge)
     */
    @Override
    public void onCellsChanged() {
        // A badge or cell change reloads the grid and keeps the current scroll position.
        loadCells(true);
    }

    /**
     * Style the empty view.
     */
    private void setupEmptyView(View v) {
        ViewStyler styler = new ViewStyler(getActivity(), getToolbarHelper(), v);
        styler.styleText(android.R.id.empty, "emptyMessage");
    }

    /**
     * Converts the dp spacings to pixels and uses them both between cells and as outer padding.
     * For example, a horizontalspacing of 8 on a density-2 screen gives 16 px between columns and
     * 16 px on the left and right. Without a layout config, all spacing is zero but the top inset
     * is still applied.
     */
    private void applySpacing() {
        JSONObject layoutConfig = getLayoutConfig();
        if (layoutConfig != null) {
            FragmentActivity context = getActivity();
            if (context == null) {
                Log.w(TAG, "Can not calculate spacing without context");
                return;
            }
            int hspacing = UiHelper.dpToPxRounded(context, layoutConfig.optInt("horizontalspacing", 0));
            int vspacing = UiHelper.dpToPxRounded(context, layoutConfig.optInt("verticalspacing", 0));
            gridView.setHorizontalSpacing(hspacing);
            gridView.setVerticalSpacing(vspacing);
            gridView.setPadding(hspacing, vspacing + topPadding, hspacing, vspacing);
        } else {
            gridView.setHorizontalSpacing(0);
            gridView.setVerticalSpacing(0);
            gridView.setPadding(0, topPadding, 0, 0);
        }
    }

    private void bindContent(ContentArray content) {
        // Old counts are cleared first so that badges from earlier content do not remain after a
        // reload.
        dataObserver.clearCounts();
        dataObserver.collectBadges(getActivity(), getListConfig(), content);
    }

    @Override
    protected void onBackgroundChanged() {
        topPadding = WindowInsets.getTopInset();
        applyListPadding(gridView);
    }

    @Override
    protected AbsListView getListView() {
        return gridView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The grid and empty views must be found before loadCells, because the holder's reset and
        // setContent write to them directly.
        ViewGroup g = (ViewGroup) v.findViewById(ViewIds.content_frame);
        View gridLay = inflater.inflate(LayoutIds.fragment_grid, g, true);
        gridView = gridLay.findViewById(ViewIds.grid_view);
        emptyView = gridLay.findViewById(android.R.id.empty);
        setupEmptyView(gridLay);
        // cellManager must exist before loadCells, because setContent registers the cells to watch
        // on it.
        cellManager = new CellChangeReceiver(getActivity(), this);
        cellManager.register();
        dataObserver.register(getActivity());
        loadCells(true);
        setupContainer(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the two registrations made in onCreateView.
        dataObserver.unregister(getActivity());
        cellManager.unregister();
    }

    protected ItemListAdapter createAdapter(Context context, ContentArray content) {
        return new ItemListAdapter(context, getBridge(), getListConfig(), content, resolvePaneSize(), getViewMode());
    }

    /**
     * Defaults to true both when there is no list config and when the key is absent.
     */
    public boolean keepStateOnReload() {
        JSONObject config = getListConfig();
        if (config == null) {
            return true;
        }
        return config.optBoolean("keepstateonreload", true);
    }

    /**
     * Calculate which size to render views at based on the size and state of
     * the activity.
     *
     * @return Point with width and height of working pane.
     */
    protected Point resolvePaneSize() {
        FragmentActivity activity = getActivity();
        // Without an activity, a zero-sized point is returned.
        if (activity == null) {
            Log.w(TAG, "Trying to resolve pane size without activity");
            return new Point();
        }
        // The pane size depends on where the action is shown. Master uses the content area,
        // fullscreen uses the whole screen, and detail and other affinities use a smaller area on
        // tablets and the full screen on phones.
        switch (getActionState().getAffinity()) {
            case MASTER:
                return ViewUtils.getContentSize(activity);
            case DETAIL:
                return ViewUtils.isTablet(activity) ? ViewUtils.getCellSize(activity) : UiHelper.getScreenSize(activity);
            case FULLSCREEN:
                return UiHelper.getScreenSize(activity);
            default:
                return ViewUtils.isTablet(activity) ? ViewUtils.getContentSize(activity) : UiHelper.getScreenSize(activity);
        }
    }

    /**
     * Load adapter and cells.
     */
    protected void loadCells(final boolean resetScroll) {
        // Spacing is applied before the task starts, so a reload also picks up changed spacing
        // settings.
        applySpacing();
        runBackgroundTask(new ContentHolder<ItemListAdapter>() {

            // Grid scroll state captured in reset and restored in setContent when resetScroll is
            // true.
            private Parcelable savedState;

            @Override
            public void reset() {
                // The empty message comes from the "emptymessage" list setting, resolved against
                // the content object, and falls back to the localized default text.
                if (getListConfig() != null) {
                    LocalizationManager lm = LocalizationManager.getInstance();
                    String defaultEmptyMessage = lm.getString(StringIds.empty_message);
                    String emptyMessage = defaultEmptyMessage;
                    if (getListConfig() != null) {
                        emptyMessage = BindingResolver.resolveTextFromString(getActivity(),
                                getListConfig().optString("emptymessage", defaultEmptyMessage), getContentObject());
                    }
                    emptyView.setText(emptyMessage);
                    gridView.setEmptyView(emptyView);
                }
                savedState = gridView.onSaveInstanceState();
                JSONObject config = getLayoutConfig();
                // With a layout config, the column count is "columns", or -1 if that key is
                // missing. Without one, it is a single column. Any value below 1 switches to the
                // fixed-width auto-fit path below.
                int columnCount = config != null ? config.optInt("columns", -1) : 1;
                if (columnCount < 1) {
                    // When both width and height are positive, the dp width is converted to pixels
                    // and multiplied by a scale that UiHelper derives from the pane size, and a
                    // margin-aware variant is used when there is horizontal spacing. The grid then
                    // fits as many columns of that width as it can.
                    if (getLayoutConfig().optInt("height", 0) > 0 &&
                        getLayoutConfig().optInt("width", 0) > 0) {
                        int cellWidth = UiHelper.dpToPxRounded(getActivity(), getLayoutConfig().optInt("width", 0));
                        int hSpacing = UiHelper.dpToPxRounded(getActivity(), getLayoutConfig().optInt("horizontalspacing"));
                        int realWidth;
                        if (hSpacing > 0) {
                            realWidth = (int)(cellWidth * UiHelper.calculateFitScaleWithMargin(
                                            resolvePaneSize(),
                                            cellWidth, hSpacing));
                        } else {
                            realWidth = (int)(cellWidth * UiHelper.calculateFitScale(
                                            resolvePaneSize(),
                                            cellWidth));
                        }
                        gridView.setColumnWidth(realWidth);
                        columnCount = GridView.AUTO_FIT;
                    } else
                        columnCount = 1;

                    // "sizetofit", which defaults to true, stretches the columns to fill leftover
                    // width; otherwise the extra width goes into the gaps. This applies only when
                    // the column count was not given explicitly.
                    if (getLayoutConfig().optBoolean("sizetofit", true)) {
                        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                    } else {
                        gridView.setStretchMode(GridView.STRETCH_SPACING);
                    }
                }
                gridView.setNumColumns(columnCount);
            }

            @Override
            public boolean isReady() {
                // With "hidereloadindicator" set, the holder counts as ready only while the grid
                // has no items, so the indicator is hidden once content is shown. Otherwise it is
                // always ready.
                JSONObject config = getListConfig();
                if (config != null && config.optBoolean("hidereloadindicator", false)) {
                    /* only show the reload indicator while there is no content */
                    ListAdapter adapter = gridView.getAdapter();
                    return adapter == null || adapter.getCount() == 0;
                }
                return true;
            }

            @Override
            public ItemListAdapter getContent() {
                FragmentActivity activity = getActivity();
                // Returning null here makes setContent do nothing, so a detached fragment keeps
                // its old adapter.
                if (activity == null) {
                    return null;
                }
                ContentArray content = getContentItem();
                bindContent(content);
                return createAdapter(activity, content);
            }

            @Override
            public void setContent(ItemListAdapter adapter) {
                if (adapter == null) {
                    return;
                }
                JSONObject config = getLayoutConfig();
                if (config != null) {
                    // Watches the provider keys of every "cell" entry plus the optional
                    // "badgecell", so that changes to them come back through onCellsChanged.
                    cellManager.watchCells(CellConfig.resolveProviderKeys(getActivity(), adapter.getItems(), config, "cell"));
                    cellManager.watchCell(config.optString("badgecell"));
                }
                // The adapter is wrapped with the configured list animation, and the adapter
                // itself handles clicks and long clicks.
                gridView.setAdapter(ViewUtils.applyListAnimation(adapter, resolveViewString("animation"), gridView));
                gridView.setOnItemClickListener(adapter);
                gridView.setOnItemLongClickListener(adapter);
                // Restoring the state saved in reset keeps the user at the same scroll position
                // across the reload.
                if (resetScroll) {
                    gridView.onRestoreInstanceState(savedState);
                }
            }

        });
    }

    @Override
    protected boolean usesCustomLayout() {
        // Signals that this fragment inflates its own layout into the content frame.
        return true;
    }

}
