/*
 * Adapts a list of content nodes to ContentArray. It reads from the node array when one is set and
 * from the list otherwise.
 */
package se.lanteno.dynapp.content;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class ListContentArray implements ContentArray {

	final List<? extends ContentNode> items;
	final ContentNode[] arrayItems;
	
	public ListContentArray(final List<? extends ContentNode> items) {
		// The list is kept by reference, so later changes to it appear in get, size and
		// toJsonArray.
		this.items = items;
		this.arrayItems = null;
	}
	
	@Override
	public JSONArray toJsonArray() {
		final JSONArray array = new JSONArray();
		try {
			if (items != null) {
				for (final ContentNode node : items) {
					array.put(node.toJson());
				}
			} else {
				for (final ContentNode node : arrayItems) {
					array.put(node.toJson());
				}
			}
		} catch (final JSONException e) {
			// A node whose toJson fails ends the loop, so the array returned holds only the nodes
			// before it.
			Log.e(ListContentArray.class.getName(), "Failed to build array.", e);
		}
		return array;
	}

	@Override
	public ContentNode get(final int index) {
		try {
			if (arrayItems != null) {
				return arrayItems[index];
			} else {
				return items.get(index);
			}
		} catch (final IndexOutOfBoundsException e) {
			// One catch covers both the array and the list, since ArrayIndexOutOfBoundsException
			// extends IndexOutOfBoundsException; any out-of-range index, including a negative one,
			// gives null.
			return null;
		}
	}

	@Override
	public int size() {
		if (arrayItems != null) {
			return arrayItems.length;
		} else {
			return items.size();
		}
	}

}
