/*
 * Keeps a spinner on the item that matches a stored selection. The selection is converted to JSON
 * once, in the constructor, from a JSONObject, a ContentNode or a JSON string. Any other type, or
 * a failed conversion, leaves it null, and item changes are then ignored. On each item change, the
 * first item equal to the selection is selected.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import androidx.appcompat.widget.AppCompatSpinner;

import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import timber.log.Timber;

public class SelectionApplier implements DropdownAdapter.ItemsListener {
  private JSONObject selection = null;
  private final AppCompatSpinner spinner;

  public SelectionApplier(AppCompatSpinner spinner, Object source) {
    this.spinner = spinner;
    if (source instanceof JSONObject) {
      selection = (JSONObject)source;
    } else if (source instanceof ContentNode) {
      try {
        selection = ((ContentNode)source).toJson();
      } catch (JSONException e) {
        Timber.e("Could not resolve dropdown selection as JSON.");
      }
    } else if (source instanceof String) {
      try {
        selection = new JSONObject((String)source);
      } catch (JSONException e) {
        Timber.e("Could not resolve dropdown selection as JSON.");
      }
    }
  }

  @Override
  public void onItemsChanged(ContentArray items) {
    if (selection == null || items == null) return;

    // If no item matches, pos stays 0 and the first item is selected.
    int pos = 0;
    for (int ix=0; ix<items.size(); ix++) {
      try {
        // In NON_EXTENSIBLE mode the item and the selection must have the same fields and values,
        // with array order ignored; item {a:1,b:2} does not match selection {a:1}.
        if (JSONCompare.compareJSON(items.get(ix).toJson(), selection, JSONCompareMode.NON_EXTENSIBLE).passed()) {
          pos = ix;
          break;
        }
      } catch (JSONException e) {
        // An item that cannot be converted is logged and skipped, and the search goes on.
        Timber.e("Could not select item: " + selection.toString());
      }
    }

    spinner.setSelection(pos);
  }
}
