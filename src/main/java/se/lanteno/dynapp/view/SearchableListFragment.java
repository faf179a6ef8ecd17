/*
 * A list fragment that offers a toolbar search box when its list config has a non-empty
 * "searchkeys" array and no non-empty "searchtriggers" array. The same check decides both whether
 * onCreate requests an options menu and whether onCreateOptionsMenu builds the SearchMenu. The
 * list adapter becomes the search filter if it is Filterable, either when the menu is created or
 * later through bindFilter.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.AbsListView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SearchableListFragment extends BaseContentFragment {

    private SearchMenu searchMenu;

    /**
     * Each test guards the next; a key that holds something other than an array, or an empty
     * array, counts as absent.
     */
    protected boolean hasSearchKeys() {
        return getListConfig() != null
            && getListConfig().has("searchkeys")
            && getListConfig().optJSONArray("searchkeys") != null
            && getListConfig().optJSONArray("searchkeys").length() > 0;
    }

    private boolean hasSearchTriggers() {
        return getListConfig() != null
            && getListConfig().has("searchtriggers")
            && getListConfig().optJSONArray("searchtriggers") != null
            && getListConfig().optJSONArray("searchtriggers").length() > 0;
    }

    @Override
    public void onLocaleChanged(String locale) {
        super.onLocaleChanged(locale);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment does not receive onCreateOptionsMenu.
        if (hasSearchKeys() && !hasSearchTriggers()) {
            this.setHasOptionsMenu(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (hasSearchKeys() && !hasSearchTriggers()) {
            searchMenu = new SearchMenu(menu, this.getActivity(), this.getToolbarHelper());

            // If the list is missing or its adapter is not Filterable yet, the search box stays
            // unbound until bindFilter is called.
            AbsListView lv = this.getListView();
            if(lv != null) {
                ListAdapter adapter = lv.getAdapter();
                if(adapter instanceof Filterable) {
                    searchMenu.setFilterable((Filterable)adapter);
                }
            }
        }
    }

    @Override
    protected boolean usesCustomLayout() {
        return true;
    }

    protected void bindFilter(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        // Does nothing while searchMenu is null, which is the case before the menu is created and
        // whenever search is off.
        if(adapter instanceof Filterable && searchMenu != null) {
            searchMenu.setFilterable((Filterable)adapter);
        }
    }
}
