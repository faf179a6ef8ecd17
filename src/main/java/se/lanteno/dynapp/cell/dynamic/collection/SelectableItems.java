/*
 * A change listener that can also be told to refresh a single item position.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

public interface SelectableItems extends DataChangeListener {
  void selectItem(int itemPosition);
}
