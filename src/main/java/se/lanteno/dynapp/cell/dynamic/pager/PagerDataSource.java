package se.lanteno.dynapp.cell.dynamic.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.cell.dynamic.collection.DataChangeListener;
import se.lanteno.dynapp.cell.dynamic.collection.DynamicCollectionCell;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Wraps a DynamicCollectionCell to provide data for a PagerAdapter, making sure the
 * collection appears to be built from 1 + p + 1 pages. (p=real page count)
 * 
 * This is is accomplished by always prepending the last cell in the collection to the
 * front of the cell list, and adding the first cell to the back of the list.
 */
public class PagerDataSource implements DataChangeListener {
	public interface DataSetListener {
		public void onDataSetChanged();
	}

	private final DynamicCollectionCell collection;
	private List<ContentNode> items = new ArrayList<ContentNode>();
	private final DataSetListener listener;

	public PagerDataSource(DataSetListener listener, Context context, String name, String stylesheet) {
		this.listener = listener;
		collection = new DynamicCollectionCell(this, context, name, stylesheet);
	}

	@Override
	public void onDataChanged() {
		// Cleared first so that a missing or empty collection leaves zero pages rather than stale
		// ones.
		items.clear();

		ContentArray contentArray = collection.getContent();
		// Example: real cells A,B,C become C,A,B,C,A, so the count is p+2 = 5 and page 1 shows the
		// first real cell.
		if (contentArray != null && contentArray.size() > 0) {
			int actualSize = contentArray.size();

			// Add last cell as first
			ContentNode addNode = contentArray.get(actualSize - 1);
			items.add(addNode);

			// Add all cells
			for (int n = 0; n < actualSize; n++) {
				addNode = contentArray.get(n);
				items.add(addNode);
			}

			// Add first as last
			addNode = contentArray.get(0);
			items.add(addNode);
		}

		// Called even when the list ended up empty.
		listener.onDataSetChanged();
	}

	public void bindCell(View view, ContentNode node) {
		collection.bindView(view, node);
	}

	public JSONObject getConfig() {
		return collection.getConfig();
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Converts the padded pager position to a collection index. Position 1 maps to 0, and the
	 * padding pages 0 and p+1 wrap to p-1 and 0.
	 */
	public Action getCell(int position) {
		int realCount = items.size() - 2;
		int index = position - 1;
		if (realCount > 0) {
			index = ((index % realCount) + realCount) % realCount;
		}
		return collection.createItemAction(index);
	}
	
	/**
	 * Returns the live list, which onDataChanged clears and refills.
	 */
	public List<ContentNode> getItems() {
		return items;
	}
	
	public View createView(ContentNode node, String id, ViewGroup parent) {
		return collection.createView(node, id, parent, LayoutIds.pager_cell);
	}
}
