package se.lanteno.dynapp.menu;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.LocaleListener;
import se.lanteno.dynapp.UnreadBroadcastReceiver;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.util.ViewUtils;
import se.lanteno.dynapp.view.BaseContentFragment;

/**
 * Base for menu screens: reads a JSON array of items from the content key, shows it through a
 * TileAdapter and rebuilds it on unread, item-state or locale changes. Subclasses supply layouts
 * and style keys.
 */
public abstract class MenuFragment extends BaseContentFragment implements AdapterView.OnItemClickListener,
        LocaleListener {

    private final static String TAG4 = MenuFragment.class.getSimpleName();

    private AbsListView listView;

    /**
     * Every change rebuilds the whole adapter rather than updating single rows.
     */
    private UnreadBroadcastReceiver contentListener = new UnreadBroadcastReceiver() {

        @Override
        public void onUnreadCountsChanged(Set<String> itemSet) {
            reloadContent();
        }

        @Override
        public void onItemStateChanged(String item) {
            reloadContent();
        }

        @Override
        public void onItemsStateChanged(Set<String> items) {
            reloadContent();
        }

    };

    private BaseAdapter adapter;

    private void reloadContent() {
        try {
            adapter = createAdapter();
        } catch (Exception e) {
            Log.e(TAG4, "Could not reload content", e);
        }
        // If creation failed the adapter is null and the list is left with no adapter.
        restoreAdapter(listView, adapter, getDisplayPosition());
    }

    // Swaps the adapter while keeping the current scroll position
    private static void restoreAdapter(AbsListView listView, BaseAdapter adapter, int scrollY) {
        ListAdapter oldAdapter = listView.getAdapter();
        // Captured before setAdapter, which resets scrolling, and restored right after it.
        Parcelable state = listView.onSaveInstanceState();
        int position = listView.getFirstVisiblePosition();
        int top = getFirstChildTop(listView);
        listView.setAdapter(adapter);
        listView.onRestoreInstanceState(state);
        // On first load there is no old adapter, so only the saved state is used. For a ListView
        // the first visible row and its pixel offset are reapplied, shifted by scrollY: row 4 at
        // top -20 with scrollY 30 is placed at 10 px.
        if (listView instanceof ListView && oldAdapter != null) {
            ((ListView) listView).setSelectionFromTop(position, top + scrollY);
        }
    }

    private void updateUnreadCounts(List<MenuItem2> items) {
        // Cleared first so items no longer in the list stop contributing counts.
        contentListener.clearCounts();
        for (MenuItem2 item : items) {
            // Only UNREAD_COUNT badges are registered with the unread receiver.
            if (item.hasBadge() && BadgeType.UNREAD_COUNT.equals(item.getBadgeType())) {
                contentListener.addUnread(item.getBadgeValue());
            }
        }
    }

    private static int getFirstChildTop(AbsListView listView) {
        View child = listView.getChildAt(0);
        // 0 when the list has no children yet.
        return child != null ? child.getTop() : 0;
    }

    private int getRowHeight() {
        JSONObject config = getLayoutConfig();
        // 0 when there is no layout config or no "rowheight" field.
        return (config == null) ? 0 : config.optInt("rowheight", 0);
    }

    @Override
    public void onLocaleChanged(String locale) {
        reloadContent();
    }

    @Override
    protected void onBackgroundChanged() {
        // The previously applied position is replaced, so repeated calls do not accumulate.
        applyListPadding(listView);
    }

    protected abstract int getItemLayoutRes();

    protected abstract int getListLayoutRes();

    /**
     * Defaults use the "menu" prefix; grid menus override them.
     */
    protected String getTitleKey() {
        return "menuTitle";
    }

    protected String getTitleFieldKey() {
        return "menuTitle";
    }

    protected String getBackgroundKey() {
        return "menuBackground";
    }

    protected String getSubtitleKey() {
        return "menuSubtitle";
    }

    protected String getSecondarySubtitleKey() {
        return "menuSubtitle";
    }

    protected String getTileStyleKey() {
        return "stretch_y_tile_x";
    }

    @Override
    protected boolean usesCustomLayout() {
        return true;
    }

    @Override
    protected AbsListView getListView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        View content = view.findViewById(ViewIds.CONTENT_CONTAINER);
        AbsListView absListView = (AbsListView) inflater.inflate(getListLayoutRes(), (ViewGroup) content, true)
                .findViewById(ViewIds.MENU_LIST);
        // Assigned before createAdapter so the list animation is applied on the first load too.
        listView = absListView;
        try {
            adapter = createAdapter();
        } catch (Exception e) {
            Log.d(TAG4, "Unable to load configuration" + getContentUrl(), e);
        }
        restoreAdapter(listView, adapter, getDisplayPosition());
        listView.setOnItemClickListener(this);
        // Registered for the view's lifetime and unregistered in onDestroyView.
        contentListener.register(getActivity());
        setupContainer(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentListener.unregister(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter positions are taken to map straight to MenuItem2 objects.
        MenuItem2 item = (MenuItem2) adapter.getItem(position);
        item.execute(getActivity(), getViewMode());
    }

    protected BaseAdapter createAdapter() {
        String url = onListShown();
        try {
            ResourceLoader.recordSyncEntry(getActivity(), instanceId, url);
            JSONArray items = new JSONArray(getBridge().readVerifiedString(url));
            List<MenuItem2> data = MenuItem2.parseList(getActivity(), items);
            updateUnreadCounts(data);
            BaseAdapter adapter = new TileAdapter(getActivity(), getBridge(), data, getItemLayoutRes(),
                    getBackgroundKey(), getTitleFieldKey(), getSubtitleKey(), getTileStyleKey(), getTitleKey(),
                    getSecondarySubtitleKey(), getRowHeight());
            if (listView != null) {
                adapter = ViewUtils.applyListAnimation(adapter, resolveViewString("animation"), listView);
            }
            return adapter;
        } catch (Exception e) {
            Log.e(TAG4, "Unable to load content " + url, e);
            return null;
        }
    }

}
