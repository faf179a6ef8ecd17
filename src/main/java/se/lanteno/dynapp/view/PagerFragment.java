/*
 * Pages through a content array in a ViewPager, one item per page. Each page's cell name is
 * resolved per item and its bindings are looked up per item from the list config. refreshPages
 * builds a new adapter on creation, on cell changes and on locale changes. It keeps the current
 * page, or jumps once to the selection JSON from the action state, or restores a saved page index.
 * Position is shown by a circle indicator for up to 20 pages, or by an "n / total" label for more.
 * An empty list shows the configured empty message instead.
 */
package se.lanteno.dynapp.view;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ViewStyler;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.CellChangeReceiver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonArrayNode;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.JsonUtils;

public class PagerFragment extends BaseContentFragment implements CellChangeReceiver.Listener, ViewPager.OnPageChangeListener {

    private static final String TAG = PagerFragment.class.getSimpleName();

    private ViewPager pager = null;
    private TextView pageCountLabel = null;
    private CirclePageIndicator pageIndicator = null;
    private TextView emptyMessageView = null;
    private ThemeManager theme = null;
    private CellChangeReceiver cellLoader = null;

    /**
     * Set by refreshPages before updatePageIndicator, which uses it to choose between the dots and
     * the label and to fill in the label's total.
     */
    private int pageCount = 0;
    /**
     * Whichever listener currently follows the pager (the indicator or this fragment), kept so the
     * next update can detach it before attaching another.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = null;
    /**
     * The selection to open once; cleared after the first non-empty refresh, whether or not a
     * matching page was found.
     */
    private JSONObject pendingPage = null;
    /**
     * Binding source built from the layout's "cell" value; resolved against each item to get that
     * page's cell name.
     */
    private JSONObject layoutBindings = null;
    /**
     * Page to restore, with -1 meaning none.
     */
    private int initialPage = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The selection is taken once at creation; later refreshes only use it until it is
        // consumed.
        pendingPage = getActionState().getSelectionJson();

        theme = ThemeManager2.getTheme(getActivity());

        Point screenSize = UiHelper.getScreenSize(getActivity());
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup paddedFrame = rootView.findViewById(ViewIds.content_frame);
        // With attachToRoot true, inflate returns paddedFrame itself, so the lookups below search
        // the whole padded frame.
        View pagerFrame = inflater.inflate(LayoutIds.pager_frame, paddedFrame, true);

        pager = pagerFrame.findViewById(ViewIds.pager);
        // -1 when there is no saved state or no saved index.
        initialPage = savedInstanceState != null ? savedInstanceState.getInt("pageIndex", -1) : -1;

        cellLoader = new CellChangeReceiver(getActivity(), this);
        // Registered before refreshPages, which calls watchCells on it.
        cellLoader.register();

        pageIndicator = pagerFrame.findViewById(ViewIds.page_indicator);
        pageCountLabel = pagerFrame.findViewById(ViewIds.page_count);
        emptyMessageView = pagerFrame.findViewById(ViewIds.empty_message);
        applyTheme(pagerFrame);

        refreshPages();

        setupContainer(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cellLoader.unregister();
    }

    private void updatePageIndicator() {
        if (pageChangeListener != null) {
            // Remove any previous listener
            pager.removeOnPageChangeListener(pageChangeListener);
        }

        // Example: 20 pages show dots, while 21 pages show the label "1 / 21". onPageSelected is
        // called right away so the label is filled before any swipe.
        if (pageCount <= 20) {
            pageIndicator.setVisibility(View.VISIBLE);
            pageCountLabel.setVisibility(View.GONE);
            pageChangeListener = pageIndicator;
            pageIndicator.setViewPager(pager);
        } else {
            pageIndicator.setVisibility(View.GONE);
            pageCountLabel.setVisibility(View.VISIBLE);
            pageChangeListener = this;
            pager.addOnPageChangeListener(this);
            onPageSelected(pager.getCurrentItem());
        }
    }

    private void applyTheme(View pagerFrame) {
        new ViewStyler(getActivity(), getToolbarHelper(), pagerFrame).styleText(ViewIds.empty_message, "emptyMessage");

        pageIndicator.setFillColor(theme.getColor("pageControlSelected"));
        pageIndicator.setPageColor(theme.getColor("pageControl"));
        // The dot radius is a 4 dp value converted to whole pixels.
        pageIndicator.setRadius(UiHelper.dpToPxRounded(getContext(), 4));

        pageIndicator.setStrokeWidth(0f);

        pageCountLabel.setTextColor(theme.getColor("pageControl"));
    }

    // Implementation of ViewPager.OnPageChangeListener
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int state, float offset, int previousState) {}

    @Override
    public void onPageSelected(int state) {
        // Positions are zero-based, so position 4 of 30 pages shows "5 / 30".
        String str = (state + 1) + " / " + pageCount;

        pageCountLabel.setText(str);
    }

    // Implementation of Listener
    @Override
    public void onCellsChanged() {
        refreshPages();
    }

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        refreshPages();
    }

    private void refreshPages() {
        // May be null; the adapter then uses an empty array and pageCount becomes 0.
        ContentArray list = getContentItem();
        if (getListConfig() != null) {
            JSONObject layout = getListConfig().optJSONObject("layout");

            if (layout != null && layout.has("cell")) {
                try {
                    // layoutBindings is replaced only when the layout has a "cell" key; otherwise
                    // it keeps its previous value, which is null at first.
                    layoutBindings = BindingResolver.toSource(layout.getString("cell"));
                    cellLoader.watchCells(CellConfig.resolveProviderKeys(getActivity(), list, layout, "cell"));
                } catch (JSONException e) {
                    Log.e(TAG, "Could not parse layout.");
                }
            }
        }

        ItemPagerAdapter paginator = new ItemPagerAdapter(list);
        // On a repeat refresh the current page of the old adapter is kept, read before setAdapter
        // replaces it; on the first refresh the saved index is used.
        initialPage = pager.getAdapter() != null ? pager.getCurrentItem() : initialPage;
        pager.setAdapter(paginator);

        pageCount = list != null ? list.size() : 0;
        updatePageIndicator();

        // The empty message is resolved against the fragment's content object, and an empty
        // template is used when there is no list config. Returning here leaves pendingPage in
        // place for a later non-empty refresh.
        if (pageCount == 0) {
            String emptyMessage = BindingResolver.resolveTextFromString(getActivity(), getListConfig() != null ? getListConfig().optString("emptymessage") : "", getContentObject());
            emptyMessageView.setText(emptyMessage);
            emptyMessageView.setVisibility(View.VISIBLE);
            return;
        }

        emptyMessageView.setVisibility(View.GONE);

        // A pending selection takes precedence over the restored page index.
        if (pendingPage != null) {
            int idx = paginator.findItemIndex(pendingPage);
            if (idx > -1) {
                pager.setCurrentItem(idx);
            }
            pendingPage = null;
        } else if (initialPage != -1 && paginator.getCount() > initialPage) {
            pager.setCurrentItem(initialPage);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The index is saved only once the pager has page views.
        if (pager != null && pager.getChildCount() > 0) {
            outState.putInt("pageIndex", pager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the adapter and drops the pager reference when the fragment itself is
        // destroyed.
        if (pager != null) {
            pager.setAdapter(null);
            pager = null;
        }
    }

    /**
     * Adapter for drawing multiple item views onto same layout using a
     * PageControl.
     */
    private class ItemPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        /**
         * Never null after the constructor, because a null list is replaced by an empty JSON array
         * node.
         */
        private ContentArray items = null;

        /**
         * Binding source for the "itembindingskey" value (default "itembindings"); each item
         * resolves it to a path in the list config. It stays null when there is no list config.
         */
        private JSONObject itemBindingsKey = null;
        /**
         * Keyed by the resolved path, so items resolving to the same path share one registry.
         * Lives only as long as this adapter, which each refresh replaces.
         */
        private Map<String, BindingRegistry> bindingsCache = new HashMap<>();

        ItemPagerAdapter(ContentArray items) {
            this.items = items;

            if (getListConfig() != null) {
                this.itemBindingsKey = BindingResolver.toSource(getListConfig().optString("itembindingskey", "itembindings"));
            }

            if (this.items == null) {
                this.items = new JsonArrayNode(new JSONArray());
            }
        }

        /**
         * Resolves the item's path, returns a cached registry if there is one, and otherwise loads
         * the JSON array at that path from the list config. An empty key or a missing array gives
         * BindingRegistry.EMPTY and is not cached, so it is looked up again for the next item.
         */
        private BindingRegistry getItemBindings(ContentNode item) {
            String parentKey = BindingResolver.resolveTextFromSource(getActivity(), itemBindingsKey, item);

            if (TextUtils.isEmpty(parentKey)) {
                Log.w(TAG, "No item bindings key for item " + item);
                return BindingRegistry.EMPTY;
            }

            BindingRegistry bindings = bindingsCache.get(parentKey);
            if (bindings != null) {
                return bindings;
            }

            JSONArray storedBindings = JsonUtils.getJSONArrayByPath(getListConfig(), parentKey);
            if (storedBindings == null) {
                Log.w(TAG, "No item bindings for item " + item);
                return BindingRegistry.EMPTY;
            }

            bindings = new BindingRegistry(storedBindings);
            bindings.setState(getViewMode());
            bindingsCache.put(parentKey, bindings);

            return bindings;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page's drawables are recycled before the view is removed from the pager.
            View v = (View) object;
            UiHelper.recycleViewDrawables(v);
            System.gc();
            container.removeView(v);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cell name is resolved per item, so different pages can use different cell
            // layouts.
            ContentNode item = items.get(position);

            String cell = BindingResolver.resolveTextFromSource(getActivity(), layoutBindings, item);

            BindingRegistry bindings = getItemBindings(item);

            View v = ActionHandlerProvider.getActionHandler(getActivity()).createNamedView(getActivity(), container, cell, LayoutIds.pager_item, bindings, item, null);

            // The added view is also the returned page key; isViewFromObject matches a view to its key by
            // identity.
            container.addView(v);

            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns the first position whose item JSON matches the selection under NON_EXTENSIBLE
         * comparison: the selection may have no fields the item lacks and must hold all of the
         * item's fields with equal values, with array order ignored. An item whose JSON fails to
         * parse is skipped, and -1 means no match.
         */
        public int findItemIndex(JSONObject pendingItem) {
            if (pendingItem == null || items == null) {
                return -1;
            }

            for(int i = 0; i < items.size(); i++) {
                try {
                    if (JSONCompare.compareJSON(items.get(i).toJson(), pendingItem, JSONCompareMode.NON_EXTENSIBLE).passed()) {
                        return i;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Could not parse item", e);
                }
            }

            return -1;
        }
    }

    /**
     * Registered for DETAIL mode; each call makes a new pager fragment carrying the action.
     */
    public static class PagerFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            return ScreenMode.DETAIL;
        }

        @Override
        public PagerFragment createFragment(Action action) {
            PagerFragment frag = new PagerFragment();
            withAction(frag, action);
            return frag;
        }
    }
}
