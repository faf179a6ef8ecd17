/*
 * Lists the overflow navigation entries as tiles and forwards a tapped entry to the tab navigation
 * by local broadcast. onCreate reads the same JSON content the bottom bar uses, parses it into
 * MenuItem2 entries and drops the first four, which TabNavigationFragment keeps as tabs when it
 * folds items into an overflow menu. onCreateView hands the remaining list to a TileAdapter. A
 * click sends ACTION_EXCESS_NAVIGATION carrying a contained action, which TabNavigationFragment's
 * receiver then shows.
 */
package se.lanteno.dynapp.view.tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.menu.MenuItem2;
import se.lanteno.dynapp.menu.TileAdapter;
import se.lanteno.dynapp.view.BaseContentFragment;
import timber.log.Timber;

public class TabMenuFragment extends BaseContentFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private List<MenuItem2> tabs = new ArrayList<>();

    public static Fragment newInstance(Action action) {
        TabMenuFragment f = new TabMenuFragment();
        withAction(f, action);
        return f;
    }

    private void loadItems() {

        // Cleared first so that a failed read or parse leaves an empty list rather than stale
        // items.
        tabs.clear();

        try {

            String dataKey = resolveContentKey();

            String data = getBridge().readString(dataKey);

            JSONArray items = new JSONArray(data);

            // parseList returns a new list that replaces the field. TileAdapter is built later in
            // onCreateView from this same object, so loadItems must run first.
            tabs = MenuItem2.parseList(getActivity(), items);

            // Indexes 0 to 3 are the entries the bottom bar keeps as tabs. With 7 items, entries
            // 4, 5 and 6 remain here.
            tabs.subList(0, 4).clear();

        } catch (JSONException e) {
            Timber.d(e, "Malformed content.");
        } catch (IOException e) {
            Timber.d(e, "Could not read data item");
        }

    }

    @Override
    protected void onBackgroundChanged() {
        // List padding is recomputed by the base class whenever the background changes, not only
        // when the view is created.
        applyListPadding(listView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(LayoutIds.fragment_tab_menu, container, false);

        listView = root.findViewById(ViewIds.menu_list);

        int cellId = LayoutIds.tab_menu_cell;

        // Style keys and tile settings handed to TileAdapter; the image size is in dp.
        String colorIdBg = "menuBackground";
        String colorIdText = "menuTitle";
        String colorIdImage = "menuSubtitle";

        String imageLayout = "stretch_y_tile_x";
        String textLayout = "menuTitle";
        String subtextLayout = "menuSubtitle";
        int imageSizeDp = 48;

        ListAdapter adapter = new TileAdapter(
                getContext(),
                getBridge(),
                tabs,
                cellId,
                colorIdBg,
                colorIdText,
                colorIdImage,
                imageLayout,
                textLayout,
                subtextLayout,
                imageSizeDp
        );

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        applyListPadding(listView);

        return root;

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // This is the intent we use to change tabs
        Intent excessNavigation = new Intent(TabNavigationFragment.ACTION_EXCESS_NAVIGATION);

        // Position i indexes tabs directly, because the adapter was given the same list in the
        // same order.
        MenuItem2 tab = tabs.get(i);
        excessNavigation.putExtra("action", tab.createActionWithMode(
                getContext(),
                ScreenMode.CONTAINED,
                ScreenMode.CONTAINED));

        // The broadcast is sent locally; TabNavigationFragment only receives it between its
        // onResume and onPause.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(excessNavigation);

    }
}
