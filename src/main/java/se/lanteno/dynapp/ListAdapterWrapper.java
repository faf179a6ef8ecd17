/*
 * Combines two objects into one list adapter: every ListAdapter call, including observer
 * registration, goes straight to the wrapped adapter, while getFilter comes from a separate
 * Filterable. This lets an adapter without filtering of its own be paired with a filter from
 * elsewhere. The wrapper keeps no state beyond the two references.
 */
package se.lanteno.dynapp;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;

public class ListAdapterWrapper implements ListAdapter, Filterable
{
    private final ListAdapter adapter;
    private final Filterable filterable;

    /**
     * Neither argument is checked; both are used as given for the wrapper's lifetime, and one
     * object may fill both roles.
     */
    public ListAdapterWrapper(ListAdapter adapter, Filterable filterable)
    {
        this.adapter = adapter;
        this.filterable = filterable;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public int getCount()
    {
        return adapter.getCount();
    }

    @Override
    public Filter getFilter()
    {
        // The filter comes from the Filterable, not the adapter, whatever the adapter itself
        // implements.
        return filterable.getFilter();
    }

    @Override
    public Object getItem(int position)
    {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        return adapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return adapter.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount()
    {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds()
    {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty()
    {
        return adapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position)
    {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Observers are registered on the wrapped adapter, so its change notifications reach the
        // list view directly.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        adapter.unregisterDataSetObserver(observer);
    }
}
