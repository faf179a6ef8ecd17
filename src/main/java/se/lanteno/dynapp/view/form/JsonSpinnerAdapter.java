/*
 * Adapts a JSON array of objects to a spinner. Each cell and drop-down cell is created through the
 * action handler using the names in the "layout" object. The "itembindings" registry binds the
 * item at that position onto the cell. indexOf finds an item by lenient JSON comparison.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;

import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.content.JsonNode;

public class JsonSpinnerAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
	private static final String TAG = JsonSpinnerAdapter.class.getSimpleName();

	private final Context context;

	private final JSONArray items;

	private BindingRegistry itemBinder;

	private JSONObject layout;

	public JsonSpinnerAdapter(Context context, JSONArray items2, JSONObject properties, ScreenMode screenMode) {
		// A missing "layout" object becomes empty, so optString returns an empty name for both
		// cell kinds.
		layout = properties.optJSONObject("layout");
		if (layout == null) {
			layout = new JSONObject();
		}

		this.context = context;
		this.items = items2;
		try {
			itemBinder = new BindingRegistry(properties.getJSONArray("itembindings"));
			itemBinder.setState(screenMode);
		} catch (JSONException e) {
			Log.e(TAG, "Could not create item binder", e);
			itemBinder = new BindingRegistry(new JSONArray());
		}

		JSONObject emptyItem = new JSONObject();

		try {
			if (items2 == null || items2.length() <= 0) {
				emptyItem = new JSONObject();
			} else {
				emptyItem = items2.getJSONObject(0);
			}
		} catch (JSONException e) {
			emptyItem = new JSONObject();
		}

	}

	@Override
	public JSONObject getItem(int position) {
		// Returns null for a null array, a position past the end, or a non-object entry.
		return items != null ? items.optJSONObject(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * LENIENT mode passes when every field of object is present and equal in the item, even if the
	 * item has extra fields. When nothing matches it returns 0, so a missing object reads as the
	 * first item.
	 */
	public int indexOf(JSONObject object) {
		for (int i = 0; i < getCount(); i++) {
			try {
				JSONObject json = items.getJSONObject(i);
				if (JSONCompare.compareJSON(object, json, JSONCompareMode.LENIENT).passed()) {
					return i;
				}
			} catch (JSONException e) {
				Log.e(TAG, "Could not read Item", e);
			}
		}
		return 0;
	}

	@Override
	public int getCount() {
		return items != null ? items.length() : 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A view is created only when none is recycled, but binding runs on every call so a reused
		// view shows the new position's item.
		if (convertView == null) {
			convertView = ActionHandlerProvider.getActionHandler(context).createNamedView(context, parent, layout.optString("dropdowncell"), LayoutIds.spinner_dropdown_cell, null, null, null);

		}
		itemBinder.bindAll(context, convertView, new JsonNode(getItem(position)));
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ActionHandlerProvider.getActionHandler(context).createNamedView(context, parent, layout.optString("cell"), LayoutIds.spinner_cell, null, null, null);
		}
		itemBinder.bindAll(context, convertView, new JsonNode(getItem(position)));
		return convertView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		getItem(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
