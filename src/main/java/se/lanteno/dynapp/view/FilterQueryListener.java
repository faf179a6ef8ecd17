/*
 * Forwards search box text to a Filterable's filter: each text change or submit filters by that
 * text, and closing the search view filters with null. With no filterable, every callback does
 * nothing and returns false, so the search view keeps its default handling.
 */
package se.lanteno.dynapp.view;

import android.widget.Filterable;

import androidx.appcompat.widget.SearchView;

public class FilterQueryListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private Filterable filterable;

    public FilterQueryListener(Filterable filterable) {
        this.filterable = filterable;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if(filterable != null) {
            filterable.getFilter().filter(query);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        if(filterable != null) {
            filterable.getFilter().filter(text);
            return true;
        }
        return false;
    }

    @Override
    public boolean onClose() {
        if(filterable != null) {
            filterable.getFilter().filter(null);
        }
        // Returns false even after the filter is cleared, so the search view still carries out its
        // own default close behaviour.
        return false;
    }
}
