/*
 * Callback through which the collection cell asks its owner to refresh item data.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

public interface DataChangeListener {
    void onDataChanged();
}
