package se.lanteno.dynapp.view;

import android.widget.Filterable;

import androidx.appcompat.widget.SearchView;

public class FilterQueryListener implements SearchView.m_2, SearchView.l_2 {

    private Filterable filterable;

    public FilterQueryListener(Filterable filterable) {
        this.filterable = filterable;
    }

    @Override
    public boolean a(String query) {
        if(filterable != null) {
            filterable.getFilter().filter(query);
            return true;
        }
        return false;
    }

    @Override
    public boolean b(String text) {
        if(filterable != null) {
            filterable.getFilter().filter(text);
            return true;
        }
        return false;
    }

    @Override
    public boolean c() {
        if(filterable != null) {
            filterable.getFilter().filter(null);
        }
        return false;
    }
}
