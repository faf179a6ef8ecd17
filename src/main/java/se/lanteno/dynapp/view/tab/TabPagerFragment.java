/*
 * Reads a JSON list of tab items and splits them into pages shown in a ViewPager with a tab strip,
 * and entries shown in the options menu. loadTabItems fills both lists in onCreate, and again on a
 * locale change. setupTabs then builds a new pager adapter from the page list and styles the
 * strip, so it must run after the items are loaded and after onCreateView has looked up the views.
 * Pages report themselves through onPageCreated and are held weakly by position. onPageSelected
 * uses these references to switch the on-show flag from the old page to the new one.
 */
package se.lanteno.dynapp.view.tab;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.ActionHandlerProvider2;
import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.menu.MenuItem2;
import se.lanteno.dynapp.parallax.ParallaxLayout;
import se.lanteno.dynapp.parallax.ParallaxTabView;
import se.lanteno.dynapp.util.ColorUtils;
import se.lanteno.dynapp.view.BaseContentFragment;
import se.lanteno.dynapp.view.IconProvider;
import timber.log.Timber;

/**
 * Implements the tab interface.
 */
public class TabPagerFragment extends BaseContentFragment
        implements ViewPager.OnPageChangeListener, TabPagerAdapter.PageListener {

    /**
     * Builds the fragment for an Action and reports MASTER as the screen mode it belongs to.
     */
    public static class TabPagerFragmentFactory implements FragmentFactory2 {
        @Override
        public ScreenMode getMode() {
            return ScreenMode.MASTER;
        }

        @Override
        public TabPagerFragment createFragment(Action action) {
            TabPagerFragment fragment = new TabPagerFragment();
            withAction(fragment, action);

            return (TabPagerFragment) fragment;
        }
    }

    private ViewPager viewPager;
    private DynappTabLayout tabLayout;
    private ParallaxTabView parallaxTabView;
    /**
     * Looked up in the outer view rather than the inflated custom layout, so it can be null;
     * onPageSelected checks it before use.
     */
    private ParallaxLayout parallaxLayout2;

    /**
     * When non-empty, the tabs are filled from this cell layout instead of getting icon tints; it
     * is reset and read again on every setupTabs call.
     */
    private String cellName;
    private String badgeCellName;

    /**
     * The raw item array, kept so applyTabColors can hand it to the tab layout. If reading fails
     * before it is parsed, it keeps its previous value, which is null on the first load.
     */
    private JSONArray tabConfig;

    /**
     * Accepted items whose action starts with "view-"; these become the pager pages in list order.
     */
    private final List<MenuItem2> viewTabs = new ArrayList<>();
    /**
     * The other accepted items; item i gets options menu id i + 2.
     */
    private final List<MenuItem2> menuTabs = new ArrayList<>();

    /**
     * Weak references, so pages the pager drops can be collected; a cleared or missing entry is
     * simply skipped.
     */
    private HashMap<Integer, WeakReference<BaseContentFragment>> fragmentRefs = new HashMap<>();

    private int currentPosition = 0;

    public TabPagerFragment() {
    }

    /**
     * Reads tab mode and gravity from the list config and the cell names from the layout config,
     * then rebuilds the adapter. Because a new adapter is created on each call, a locale change
     * replaces every page.
     */
    private void setupTabs() {
        String tabMode = null;
        String tabGravity = null;

        cellName = null;
        badgeCellName = null;

        if (getListConfig() != null) {
            tabMode = BindingResolver.resolveTextFromString(getActivity(), getListConfig().optString("tabmode"), null);
            tabGravity = BindingResolver.resolveTextFromString(getContext(), getListConfig().optString("tabgravity"), null);

            final JSONObject cellConfig = getLayoutConfig();

            if (cellConfig != null) {
                cellName = cellConfig.optString("cell");
                badgeCellName = cellConfig.optString("badgecell");
            }
        }

        // Only the exact value "scrollable" gives scrollable tabs, and only "center" gives
        // centered gravity; anything else, including null when there is no list config, gives
        // fixed tabs that fill the width.
        tabLayout.setTabMode(("scrollable".equals(tabMode)) ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(("center".equals(tabGravity)) ? TabLayout.GRAVITY_CENTER : TabLayout.GRAVITY_FILL);

        viewPager.setAdapter(new TabPagerAdapter(getActivity(), getChildFragmentManager(), viewTabs, parallaxLayout2, this));
        // Called after the adapter is set, so the tabs are created from that adapter's pages.
        tabLayout.setupWithViewPager(viewPager);

        // Runs last because collectTabIcons reads the adapter that was just set.
        applyTabColors();
    }

    /**
     * Returns null when the adapter does not implement IconProvider. Otherwise it returns one
     * drawable per page, requested at 24 dp in both width and height.
     */
    private List<Drawable> collectTabIcons() {
        final PagerAdapter adapter = viewPager.getAdapter();

        if (adapter instanceof IconProvider) {
            List<Drawable> icons = new ArrayList<>();

            for (int i = 0; i < adapter.getCount(); ++i) {
                final int width = UiHelper.dpToPxRounded(getContext(), 24);
                icons.add(((IconProvider) adapter).getDrawable(i, width, width));
            }

            return icons;
        } else {
            return null;
        }
    }

    /**
     * Both lists are cleared first. An exception while reading or parsing is only logged, so the
     * lists keep whatever items were added before the failure.
     */
    private void loadTabItems() {
        viewTabs.clear();
        menuTabs.clear();

        try {
            // Load tab configuration
            final String content = getBridge().readString(resolveContentKey());
            tabConfig = new JSONArray(content);

            for (MenuItem2 item : MenuItem2.parseList(getActivity(), tabConfig)) {
                // Validate menu item
                if (item.getAction() != null && ActionHandlerProvider2.getHandler(getActivity()).canHandle(getActivity(), item.getAction())) {
                    if (item.getAction().startsWith("view-")) {
                        if (ActionHandlerProvider.getActionHandler(getActivity()).canHandle(getActivity(), item.getAction())) {
                            viewTabs.add(item);
                        } else {
                            Timber.w("Hiding unknown view %s", item.getAction());
                        }
                    } else {
                        menuTabs.add(item);
                    }
                } else {
                    Timber.w("Ignoring %s, %s", item.getTitle(), item.getAction());
                }
            }
        } catch (Exception ex) {
            Timber.e(ex, "Failed to load configuration");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void applyTabColors() {
        ThemeManager theme = getToolbarHelper();

        // The same tabText color is passed with 0xff for the selected tab and with 0xb3 for
        // unselected tabs.
        final int textColor = ColorUtils.withAlpha(theme.getColor("tabText"), 0xff);
        final int inactiveTextColor = ColorUtils.withAlpha(theme.getColor("tabText"), 0xb3);

        tabLayout.setBackgroundColor(theme.getColor("tabBackground"));
        tabLayout.setTabTextColors(inactiveTextColor, textColor);
        tabLayout.setSelectedTabIndicatorColor(theme.getColor("tabMarker"));

        // Without a cell name the tabs get icon tints, and the icon list may be null. With a cell
        // name the tab content is built from tabConfig with bindings from "itembindings" and the
        // badge from "itembadge". An empty JSONObject stands in for a missing list config, so the
        // opt calls return null.
        if (TextUtils.isEmpty(cellName)) {
            tabLayout.setIconTints(collectTabIcons(), inactiveTextColor, textColor);
        } else {
            final JSONObject listConfig = getListConfig() != null ? getListConfig() : new JSONObject();
            final BindingRegistry bindingRegistry = new BindingRegistry(listConfig.optJSONArray("itembindings"));

            tabLayout.setContent(tabConfig, cellName, bindingRegistry, listConfig.optJSONObject("itembadge"), badgeCellName);
        }
    }

    @Override
    public void onPageCreated(BaseContentFragment page, int position) {
        page.setOnShowEnabled(false);
        fragmentRefs.put(position, new WeakReference<>(page));
    }

    @Override
    public void onLocaleChanged(String locale) {
        // The items are reloaded before setupTabs because setupTabs reads viewTabs and tabConfig.
        super.onLocaleChanged(locale);

        loadTabItems();
        setupTabs();
    }

    /**
     * Replaces the previously applied position in the top padding, so repeated calls do not
     * push the tabs further down.
     */
    @Override
    protected void onBackgroundChanged() {
        applyListPadding(tabLayout);
    }

    @Override
    protected ViewGroup getScrollView() {
        return parallaxTabView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The items are loaded before any view exists, so the menu decision and the adapter both
        // see them.
        loadTabItems();

        if (!menuTabs.isEmpty()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        for (int i = 0; i < menuTabs.size(); ++i) {
            MenuItem2 item = menuTabs.get(i);
            int id = i + 2;

            if (menu.findItem(id) == null) {
                menu.add(0, id, 0, item.getTitle());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Inflate custom components
        final View customLayout = inflater.inflate(R.layout.fragment_tabpager_custom, (ViewGroup) view.findViewById(R.id.custom_layout), true);

        parallaxTabView = (ParallaxTabView) customLayout.findViewById(R.id.tab_parallax_view);
        viewPager = (ViewPager) customLayout.findViewById(R.id.tab_viewpager);
        viewPager.addOnPageChangeListener(this);
        tabLayout = (DynappTabLayout) customLayout.findViewById(R.id.tab_layout);
        parallaxLayout2 = (ParallaxLayout) view.findViewById(R.id.tab_parallax_layout);

        setupTabs();
        setupContainer(view);

        return view;
    }

    @Override
    protected boolean usesCustomLayout() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reverses the id scheme from onCreateOptionsMenu, so id 3 gives index 1. Ids outside the
        // list fall through to super.
        final int index = ((item.getItemId() - 1) - 1);

        if (index >= 0 && index < menuTabs.size()) {
            menuTabs.get(index).execute(getActivity(), getViewMode());

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save pager state
        outState.putParcelable("pagerState", viewPager.onSaveInstanceState());
    }

    // OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (parallaxLayout2 != null) {
            parallaxLayout2.setScrollPage(position);
        }

        final WeakReference<BaseContentFragment> oldPageRef = fragmentRefs.get(currentPosition);

        if (oldPageRef != null && oldPageRef.get() != null) {
            oldPageRef.get().setOnShowEnabled(false);
        }

        final WeakReference<BaseContentFragment> pageRef = fragmentRefs.get(position);

        if (pageRef != null && pageRef.get() != null) {
            pageRef.get().setOnShowEnabled(true);
        }

        currentPosition = position;

        // Hides the soft keyboard from whichever view has focus in the hosting activity, so input
        // from the previous page does not stay open.
        InputMethodManager inputMethodManager =(InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (getContext() instanceof FragmentActivity) {
            View view = ((FragmentActivity) getContext()).getCurrentFocus();

            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
