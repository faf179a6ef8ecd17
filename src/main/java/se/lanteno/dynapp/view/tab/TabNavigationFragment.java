/*
 * Hosts a bottom navigation bar built from a JSON array of menu items and shows the selected
 * entry's page as a child fragment in the tab content area. loadTabs keeps at most five items in
 * the bar; beyond that it keeps four and folds the rest behind a "more" entry with id 13, which
 * opens TabMenuFragment. Bar entry ids equal list positions, so a selection passes straight to
 * selectTab. Every page goes through showFragment, which replaces the single child tagged
 * fragmentTag and, in contained mode, keeps a child back stack that handleKey and isReady unwind.
 * The last action shown survives recreation.
 */
package se.lanteno.dynapp.view.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.DrawableIds;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.FragmentFactory2;
import se.lanteno.dynapp.KeyboardVisibilityDetector;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.menu.MenuItem2;
import se.lanteno.dynapp.view.BaseContentFragment;
import se.lanteno.dynapp.view.PositionListener;
import timber.log.Timber;

public class TabNavigationFragment extends BaseContentFragment implements BottomNavigationView.OnNavigationItemSelectedListener, KeyboardVisibilityDetector.VisibilityListener {

    /**
     * Broadcast action that TabMenuFragment sends when an overflow entry is tapped; actionReceiver
     * listens for it while this fragment is resumed.
     */
    public static final String ACTION_EXCESS_NAVIGATION = TabNavigationFragment.class.getName() + ".EXCESS_NAVIGATION";

    /**
     * primaryItems back the bar entries by index. Here overflowItems only decide whether the
     * "more" entry is added.
     */
    private final List<MenuItem2> primaryItems = new ArrayList<>();
    private final List<MenuItem2> overflowItems = new ArrayList<>();

    private BottomNavigationView bottomNav;

    /**
     * A tag used when managing child fragments.
     */
    private final String fragmentTag = UUID.randomUUID().toString();

    /**
     * Latest value from getDisplayPosition, passed to each PositionListener page that is shown.
     */
    private int navPosition;

    /**
     * Action of the last showActionPage call, saved in onSaveInstanceState. Pages shown directly,
     * such as the overflow menu, do not change it.
     */
    private Action currentAction;
    /**
     * Read from the "containednavigation" flag of the list config; false when there is no config.
     */
    private boolean containedNavigation;

    public static class Factory implements FragmentFactory2 {

        @Override
        public Fragment createFragment(Action action) {
            TabNavigationFragment f = new TabNavigationFragment();
            withAction(f, action);
            return f;
        }

        @Override
        public ScreenMode getMode() {
            return ScreenMode.MASTER;
        }

    }

    private void loadContainedFlag() {

        JSONObject listConfig = getListConfig();
        if (listConfig != null) {
            containedNavigation = listConfig.optBoolean("containednavigation", false);
        } else {
            containedNavigation = false;
        }

    }

    /**
     * popBackStack only queues a pop, so this queues one pop per current entry. They run before
     * any transaction committed afterwards.
     */
    private void popAllChildren() {
        FragmentManager fragmentManager = getChildFragmentManager();
        int numPops = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < numPops; i += 1) {
             fragmentManager.popBackStack();
        }
    }

    private void showAction(Action action) {
        showActionPage(action, false);
    }

    private void showActionPage(Action action, boolean addToBackstack) {
        Fragment f = ActionHandlerProvider.getActionHandler(getActivity()).createFragment(action);
        showFragment(f, addToBackstack);
        currentAction = action;
    }

    private void selectTab(int position) {

        // With no parsed items nothing is shown, not even the overflow menu.
        if (primaryItems.size() < 1) {
            return;
        }

        // 13 is the id populateMenu gives the "more" entry. Its menu page is shown with the
        // back-stack flag set and does not update currentAction.
        if (13 == position) {
            Fragment tabFragment = TabMenuFragment.newInstance(getActionState());
            showFragment(tabFragment, true);
        } else {
            // Any other position is a bar id, which equals an index into primaryItems.
            MenuItem2 menuItem = primaryItems.get(position);

            // The tabs themselves will be in contained mode, and the content of
            // the tabs as well.
            Action action = menuItem.createActionWithMode(
                    getActivity(),
                    ScreenMode.CONTAINED,
                    ScreenMode.CONTAINED);
            showActionPage(action, true);
        }

    }

    private void loadTabs() {

        primaryItems.clear();
        overflowItems.clear();

        String data = null;

        // A null content key or a read failure falls back to the fragment's own content string.
        try {

            try {
                String dataKey = resolveContentKey();
                if (dataKey != null) {
                    data = getBridge().readString(dataKey);
                }
            } catch (IOException e) {
                Timber.d(e, "Could not read data item");
            }

            if (data == null) {
                data = getContentString();
            }

            JSONArray items = new JSONArray(data);

            primaryItems.addAll(MenuItem2.parseList(getActivity(), items));

            // With 7 items, indexes 4 to 6 move to overflowItems and the bar keeps 0 to 3 plus
            // "more". With exactly 5 items, all stay in the bar.
            if (primaryItems.size() > 5) {
                // We need to fold the rest of the items underneath a "more" item
                List<MenuItem2> extraItems = primaryItems.subList(4, primaryItems.size());
                // subList is a view of primaryItems, so its elements must be copied into
                // overflowItems before primaryItems changes.
                overflowItems.addAll(extraItems);

                // Remove the overflow items from the main navigation
                primaryItems.removeAll(overflowItems);
            }

        } catch (JSONException e) {
            // On malformed JSON both lists stay empty, because they were cleared at the start and
            // parsing failed before addAll.
            Timber.d(e, "Malformed content: " + resolveContentKey());
        }

    }

    /**
     * In contained mode, true clears the child back stack and replaces the page without adding an
     * entry, while false pushes the new page onto the back stack so it can be popped later.
     * Outside contained mode no page goes on the back stack.
     */
    private void showFragment(Fragment fragment, boolean addToBackstack) {
        if (fragment != null) {
            FragmentManager fm = getChildFragmentManager();
            Fragment visible = fm.findFragmentByTag(fragmentTag);

            if (visible != null && containedNavigation) {
                if (addToBackstack) {
                    popAllChildren();
                }
            }

            FragmentTransaction transaction =
                    fm.beginTransaction();
            transaction.replace(ViewIds.tab_content, fragment, fragmentTag);
            // When no tagged child exists yet, the first page is committed synchronously and never
            // goes on the back stack.
            if (visible == null) {
                transaction.commitNow();
            } else {
                if (containedNavigation && !addToBackstack) {
                    transaction.addToBackStack(null);
                }
                transaction.commit();
            }
            // PositionListener pages get the current navPosition right away instead of waiting for
            // the next onBackgroundChanged.
            if (fragment instanceof PositionListener) {
                ((PositionListener)fragment).onPositionChanged(navPosition);
            }
        }
        bottomNav.setLabelVisibilityMode(1);
    }

    /**
     * Scales the icon so its longer side equals sizePx while keeping the aspect ratio: for sizePx
     * 72 and a 200x100 bitmap, scale is 0.36, giving 72x36. Returns null when there is no icon
     * path, decoding fails or the stream cannot be opened.
     */
    private Drawable createIcon(MenuItem2 item, int sizePx) {

        if (!TextUtils.isEmpty(item.getIcon())) {
            try (InputStream stream = getBridge().openStream(item.getIcon())) {

                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap == null) {
                    Timber.e("Could not decode icon.");
                    return null;
                }
                double scale = sizePx / (double)Math.max(bitmap.getHeight(), bitmap.getWidth());
                int width = (int)(bitmap.getWidth() * scale);
                int height = (int)(bitmap.getHeight() * scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                return new BitmapDrawable(getContext().getResources(), bitmap);
            } catch (IOException e) {
                Timber.e(e, "Could not load icon.");
            }
        }

        return null;

    }

    private void populateMenu() {

        bottomNav.getMenu().clear();

        // Bar icons are 24 dp, converted to pixels with rounding.
        int iconSizePx = UiHelper.dpToPxRounded(getContext(), 24);

        for (int i = 0; i < primaryItems.size(); i++) {

            MenuItem2 item = primaryItems.get(i);

            // The entry id is its index i, which onNavigationItemSelected later uses as the
            // primaryItems position.
            MenuItem navItem = bottomNav.getMenu().add(0, i, 0, item.getTitle());
            navItem.setIcon(createIcon(item, iconSizePx));
        }

        if (overflowItems.size() > 0) {
            final String overflowText = LocalizationManager.getInstance().getString(StringIds.more);
            MenuItem navItem = bottomNav.getMenu().add(0, 13, 0, overflowText);
            navItem.setIcon(DrawableIds.more);
        }

    }

    private void applyTheme() {

        ThemeManager theme = getToolbarHelper();

        bottomNav.setBackgroundColor(theme.getColor("tabBackground"));

        // ColorStateList uses the first matching state set, so "tabTint" applies to unchecked
        // entries and "tabTintSelected" to the checked one. Text and icons share the same list.
        int [][] states = new int[][] {
                new int[] { -android.R.attr.state_checked },
                new int[] { android.R.attr.state_checked }
        };

        int [] colors = new int[] {
                theme.getColor("tabTint"),
                theme.getColor("tabTintSelected")
        };

        final ColorStateList tintList = new ColorStateList(states, colors);
        bottomNav.setItemTextColor(tintList);
        bottomNav.setItemIconTintList(tintList);

    }

    @Override
    public boolean handleAction(Action action) {
        showAction(action);
        return true;
    }

    /**
     * In contained mode, pops the child back stack one entry at a time until the tagged child's
     * view id equals id, returning true on a match. It returns false when the stack runs out, when
     * the child is not a BaseContentFragment, or when navigation is not contained. Entries popped
     * along the way stay popped.
     */
    @Override
    public boolean handleKey(String id) {
        if (containedNavigation) {
            FragmentManager fm = getChildFragmentManager();
            Fragment visible = fm.findFragmentByTag(fragmentTag);

            while (visible != null) {
                if (visible instanceof BaseContentFragment) {
                    BaseContentFragment contentFragment = (BaseContentFragment)visible;

                    if (TextUtils.equals(id, contentFragment.getViewId())) {
                        return true;
                    } else {
                        if (fm.getBackStackEntryCount() > 0) {
                            // The immediate pop lets findFragmentByTag see the page underneath on
                            // the next pass.
                            fm.popBackStackImmediate();
                            // Try the next one.
                            visible = fm.findFragmentByTag(fragmentTag);
                        } else {
                            break;
                        }
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isReady() {
        FragmentManager fragmentManager = getChildFragmentManager();

        // In contained mode with entries on the child back stack, one entry is popped
        // synchronously and true is returned; otherwise the base class decides.
        if (containedNavigation && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
            return true;
        } else {
            return super.isReady();
        }
    }

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
        // Items are reparsed and the bar rebuilt for the new locale, then the first tab is shown.
        // The contained flag is reread only after that page was shown, so showFragment used the
        // previous value.
        loadTabs();
        populateMenu();
        selectTab(0);
        loadContainedFlag();
    }

    @Override
    public boolean isInline() {
        return containedNavigation;
    }

    @Override
    protected void onBackgroundChanged() {

        // Stored before the isAdded check so that pages shown later still get the latest position.
        navPosition = getDisplayPosition();

        if (!isAdded()) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment visible = fm.findFragmentByTag(fragmentTag);

        if (visible instanceof PositionListener) {
            ((PositionListener)visible).onPositionChanged(navPosition);
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        selectTab(position);
        return true;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // The bar is hidden while the listener reports visible and shown again otherwise. The
        // listener is registered with DynappActivity only between onResume and onPause.
        if (visible) {
            bottomNav.setVisibility(View.GONE);
        } else {
            bottomNav.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions arriving here go through showAction, so in contained mode they are pushed
            // onto the child back stack.
            Action action = intent.getParcelableExtra("action");
            if (action != null) {
                showAction(action);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Items are parsed in onCreate so that onCreateView can build the bar from them.
        loadTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        View navContainer = root.findViewById(ViewIds.navigation_container);
        inflater.inflate(LayoutIds.bottom_navigation, (ViewGroup)navContainer, true);
        bottomNav = navContainer.findViewById(ViewIds.bottom_navigation);
        bottomNav.setOnNavigationItemSelectedListener(this);

        populateMenu();
        applyTheme();

        // A fresh start shows the first tab; after recreation, the saved action is shown again
        // instead.
        if (savedInstanceState == null || !savedInstanceState.containsKey("currentAction")) {
            selectTab(0);
        } else {
            showAction((Action)savedInstanceState.getParcelable("currentAction"));
        }

        // When no child is tagged yet, showFragment commits the first page without consulting the
        // flag, so reading the flag afterwards does not change how that page is added.
        loadContainedFlag();

        setupContainer(root);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(actionReceiver);

        if (getActivity() instanceof DynappActivity) {
            ((DynappActivity)getActivity()).unregisterListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered in onResume and removed in onPause, so overflow taps only navigate while this
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(actionReceiver, new IntentFilter(ACTION_EXCESS_NAVIGATION));

        if (getActivity() instanceof DynappActivity) {
            ((DynappActivity)getActivity()).registerListener(this);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView to show the same action page after recreation.
        outState.putParcelable("currentAction", currentAction);
    }

}
