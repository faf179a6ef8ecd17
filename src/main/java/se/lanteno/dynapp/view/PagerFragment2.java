/*
 * Shows content items as pages of rows × columns cells in a ViewPager, with a circle indicator
 * that appears only when there is more than one page's worth of items. populatePager reads the
 * page spacing and cell layout name and creates a CellPagerAdapter. The adapter's constructor
 * reads the item bindings, the "fill" flag and the grid size into the shared rows and columns
 * fields, which the page count, page building and indicator visibility all depend on. Tapping a
 * cell builds a detail action from the list config and executes it. The current page index is
 * saved under "index" and restored on the next creation if it is still in range.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class PagerFragment2 extends BaseContentFragment {

    /**
     * Factory for detail-pane pagers; each fragment it creates has the action attached through
     * withAction.
     */
    public static class PagerFragmentFactory implements FragmentFactory2 {

        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public PagerFragment2 createFragment(Action action) {
            PagerFragment2 f = new PagerFragment2();
            BaseContentFragment.withAction(f, action);
            return f;
        }
    }

    private static final String TAG = PagerFragment2.class.getSimpleName();
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;
    /**
     * Spacing in pixels, used as the ViewPager page margin and as the margin between cells on a
     * page.
     */
    private int pageSpacing = 0;
    private String cellLayout;
    /**
     * Default 2 × 2 grid, overwritten by each CellPagerAdapter constructor and read by getCount,
     * instantiateItem and updateIndicatorVisibility.
     */
    private int rows = 2;
    private int columns = 2;
    /**
     * Page to restore after creation; -1 means none.
     */
    private int savedIndex;

    /**
     * Builds the action, parameter and confirmation text from the "detail…" list settings,
     * resolved against the tapped item, and takes the title from the item's "title" binding.
     * Nothing happens without a list config.
     */
    private void openDetail(BindingRegistry itemBindings, ContentNode item) {
        JSONObject listConfig = getListConfig();
        if (listConfig == null) {
            return;
        }
        Action.ActionBuilder builder = new Action.ActionBuilder();
        builder.setActionResolved(getActivity(), listConfig.optString("detailaction"), item);
        builder.setParameterResolved(getActivity(), listConfig.optString("detailparameter"), item);
        builder.setConfirm(getActivity(), listConfig.optString("detailconfirm"), item);
        builder.setSelectionContent(item);
        builder.setTitle(itemBindings.getBoundValue(getActivity(), "title", item));
        builder.execute(getActivity());
    }

    /**
     * Load or reload all cells in the view pager.
     */
    private void populatePager() {
        if (getListConfig() == null) {
            // Without a list config, the adapter has no items and therefore zero pages.
            pager.setAdapter(new CellPagerAdapter());
        } else {
            JSONObject layout = getLayoutConfig();
            pageSpacing = UiHelper.dpToPx(getActivity(), layout.optDouble("spacing", 0D));
            pager.setPageMargin(pageSpacing);
            // Keeps the previous cell layout name when the layout has no "cell" entry.
            if (layout.has("cell")) {
                try {
                    cellLayout = layout.getString("cell");
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse layout.");
                }
            }
            CellPagerAdapter pagerAdapter = new CellPagerAdapter();
            pager.setAdapter(pagerAdapter);
            // The saved page is restored only if it still exists; for example, a saved index of 3
            // is ignored when only 3 pages (0–2) remain.
            if (savedIndex != -1 && pagerAdapter.getCount() > savedIndex) {
                pager.setCurrentItem(savedIndex);
            }
            // Must follow the adapter creation, because its constructor sets rows and columns.
            // During onCreateView the indicator is still null here, so the later call there does
            // the work.
            updateIndicatorVisibility();
        }
    }

    private void updateIndicatorVisibility() {
        if (pageIndicator == null) {
            return;
        }

        ContentArray items = getContentItem();
        // Counts the cells on one page. For example, a 2 × 2 layout with 5 items shows the
        // indicator, while one with 4 items hides it.
        int numberOfPagesShown = rows * columns;
        if (items != null && items.size() > numberOfPagesShown) {
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        populatePager();
    }

    @Override
    protected void onBackgroundChanged() {
        applyListPadding((View) pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup g = (ViewGroup) v.findViewById(ViewIds.content_frame);
        View pagerLay = inflater.inflate(LayoutIds.fragment_pager, g, true);
        pager = pagerLay.findViewById(ViewIds.view_pager);
        applyListPadding((View) pager);
        // Restores the page index kept by onSaveInstanceState, or -1 on a fresh start.
        savedIndex = savedInstanceState != null ? savedInstanceState.getInt("index", -1) : -1;
        populatePager();
        // The indicator is styled with the theme's page-control colors and a 4 dp radius with no
        // stroke, then linked to the pager so it follows page changes.
        pageIndicator = (CirclePageIndicator)pagerLay.findViewById(ViewIds.page_indicator);
        ThemeManager settings = getToolbarHelper();
        pageIndicator.setFillColor(settings.getColor("pageControlSelected"));
        pageIndicator.setPageColor(settings.getColor("pageControl"));
        pageIndicator.setViewPager(pager);
        pageIndicator.setRadius(UiHelper.dpToPxRounded(getContext(), 4));
        pageIndicator.setStrokeWidth(0);
        updateIndicatorVisibility();
        setupContainer(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The index is stored only once pages exist; otherwise the key is absent and the next
        // creation reads -1.
        if (pager != null && pager.getChildCount() > 0) {
            outState.putInt("index", pager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    private class CellPagerAdapter extends PagerAdapter {

        private ContentArray items = null;
        private BindingRegistry itemBindings;
        private boolean fillCells = true;

        /**
         * Items stay null, which gives zero pages, when there is no list config, no content, or
         * "itembindings" is missing or not an array. "fill" is read before the grid size. If
         * "rows" is present but "columns" is missing, both fall back to 2 × 2.
         */
        CellPagerAdapter() {
            JSONObject listConfig = getListConfig();
            if (listConfig == null) {
                return;
            }
            final ContentArray items = getContentItem();
            if (items == null) {
                return;
            }
            this.items = items;
            /* parse item bindings */
            try {
                final JSONArray itemBindings = getListConfig().getJSONArray("itembindings");
                this.itemBindings = new BindingRegistry(itemBindings);
                this.itemBindings.setState(getViewMode());
            } catch (JSONException e) {
                this.items = null;
                return;
            }
            try {
                final JSONObject layoutObj = listConfig.getJSONObject("layout");
                fillCells = layoutObj.optBoolean("fill", true);
                rows = layoutObj.getInt("rows");
                columns = layoutObj.getInt("columns");
            } catch (JSONException e) {
                rows = 2;
                columns = 2;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View fragment = (View) object;
            // The page's drawables are recycled before its view is removed from the pager.
            UiHelper.recycleViewDrawables(fragment);
            System.gc();
            container.removeView(fragment);
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            // Ceiling division of items by cells per page. For example, 9 items at 2 × 2 gives 2
            // full pages plus a remainder of 1, so 3 pages.
            final int itemsPerPage = rows * columns;
            final int pageCount = items.size() / itemsPerPage;
            final int itemRemainder = items.size() % itemsPerPage;
            return itemRemainder > 0 ? pageCount + 1 : pageCount;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page view is also its own key object, as returned by instantiateItem.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout pageLay = new LinearLayout(getActivity());
            pageLay.setOrientation(LinearLayout.VERTICAL);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            pageLay.setLayoutParams(params);
            // Index of the first item on this page; for example, page 2 of a 2 × 2 layout starts
            // at item 8.
            int colIndex = rows * position * columns;

            for (int row = 0; row < rows; row++) {
                // With fill on, a row is added only while items remain, so a short last page has
                // fewer rows that stretch to fill the height. With fill off, every row is created.
                if (!fillCells || items.size() - 1 >= colIndex) {
                    LinearLayout layoutRow = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                    layoutRow.setLayoutParams(rowParams);
                    pageLay.addView(layoutRow);

                    for (int column = 0; column < columns; column++) {
                        View item = null;
                        // Each remaining item gets a view built from cellLayout, with pager_cell
                        // as the fallback layout id, and a click handler that opens its detail.
                        // colIndex advances only when an item is consumed.
                        if (items.size() > colIndex) {
                            final ContentNode node = items.get(colIndex);
                            item = ActionHandlerProvider.getActionHandler(getActivity()).createNamedView(getActivity(), container, cellLayout,
                                    LayoutIds.pager_cell, itemBindings, node, null);
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openDetail(itemBindings, node);
                                }
                            });
                            colIndex++;
                        } else if (!fillCells) {
                            /* add empty view for alignment */
                            item = new View(getActivity());
                        }
                        if (item != null) {
                            // Zero width with weight 1 gives every cell in the row an equal share.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                            // colIndex has already moved past this cell, so the right margin is
                            // added only when another item follows and this is not the last
                            // column.
                            if (pageSpacing > 0 && items.size() > colIndex && column < columns - 1) {
                                layoutParams.rightMargin = pageSpacing;
                            }
                            item.setLayoutParams(layoutParams);
                            layoutRow.addView(item);
                        }
                    }

                    // The bottom margin separates this row from the next one only while more items
                    // remain and this is not the last row.
                    if (pageSpacing > 0 && items.size() > colIndex && row < rows - 1) {
                        LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) layoutRow.getLayoutParams();
                        rlp.bottomMargin = pageSpacing;
                        layoutRow.setLayoutParams(rlp);
                    }
                }
            }

            container.addView(pageLay);
            return pageLay;
        }

    }

}
