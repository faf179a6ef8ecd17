/*
 * Inflates a search action into an options menu, colours its icons and text from the theme, and
 * connects the search view to a Filterable through FilterQueryListener. setFilterable replaces the
 * listener each time and binds it when the search view exists.
 */
package se.lanteno.dynapp.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import se.lanteno.dynapp.MenuIds;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ViewIds;

public class SearchMenu {
    private SearchView searchView = null;
    private FilterQueryListener filterListener;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SearchMenu(Menu menu, Activity activity, ThemeManager toolbarHelper) {
        activity.getMenuInflater().inflate(MenuIds.searchMenu, menu);
        MenuItem menuItem = menu.findItem(ViewIds.searchItem);
        searchView = (SearchView) menuItem.getActionView();
        bindListeners();
        styleSearchView(toolbarHelper);
    }

    private void bindListeners() {
        // Nothing is bound until setFilterable has supplied a listener.
        if(filterListener != null) {
            String currentQuery = searchView.getQuery().toString();

            // A query already typed is applied to the new filterable at once, so the current
            // filter carries over when the adapter changes.
            if(!TextUtils.isEmpty(currentQuery)) {
                filterListener.onQueryTextSubmit(currentQuery);
            }

            searchView.setOnQueryTextListener(filterListener);
            searchView.setOnCloseListener(filterListener);
        }
    }

    private void styleSearchView(ThemeManager toolbarHelper) {
        // A single colour, the theme's "title" entry, is used for both icons, the hint and the
        // typed text.
        int drawableColor = toolbarHelper.getColor("title");

        ImageView v = (ImageView) searchView.findViewById(ViewIds.searchIcon);
        v.setColorFilter(drawableColor);
        v = (ImageView) searchView.findViewById(ViewIds.searchCloseIcon);
        v.setColorFilter(drawableColor);

        EditText textField = (EditText) searchView.findViewById(ViewIds.searchText);
        textField.setHintTextColor(drawableColor);
        textField.setTextColor(drawableColor);
    }

    public void setFilterable(Filterable filterable) {
        filterListener = new FilterQueryListener(filterable);

        if(searchView != null) {
            bindListeners();
        }
    }
}
