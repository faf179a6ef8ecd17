/*
 * Turns an array of forecasts into the rows of a sectioned list and draws each forecast with a
 * named cell view. The constructor reads an optional list config: layout.cell replaces the default
 * cell name, the boundary marker entries go to buildRows, and itembindings fill a BindingRegistry
 * whose state follows the screen mode. getView first lets the base class draw marker and header
 * rows. Only when it returns null does getView create or reuse a cell, pass it the weather units,
 * and bind the forecast to it.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.cell.TempUnitsListener;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

/**
 * Forecast rows of the weather detail list: one forecast cell per item, with the boundary markers
 * of the list config ("boundarymarker", "boundarymarkers"). Cells that show temperatures get the
 * units of the weather root ("tempUnits").
 */
public class WeatherForecastAdapter extends SectionedListAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private final ThemeManager theme;
	private final BindingRegistry bindings;
	private final String tempUnits;
	/**
	 * optString falls back to this default when layout has no "cell" key.
	 */
	private String cellName = "cell-detailedweatherforecast";

	public WeatherForecastAdapter(Context context, JSONObject listConfig, ContentNode weather,
			ContentArray forecasts, ScreenMode mode) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.theme = ThemeManager2.getTheme(context);
		// The units are read once here. Without a weather node they stay null, and cells are then
		// never told any units.
		this.tempUnits = weather != null ? weather.getString("tempUnits") : null;
		setMode(mode);

		// Both stay null when there is no config, so buildRows receives no boundary markers.
		JSONObject headerBind = null;
		JSONArray markers = null;
		if (listConfig != null) {
			JSONObject layout = listConfig.optJSONObject("layout");
			if (layout != null) {
				cellName = layout.optString("cell", cellName);
			}
			headerBind = listConfig.optJSONObject("boundarymarker");
			markers = listConfig.optJSONArray("boundarymarkers");
			bindings = new BindingRegistry(listConfig.optJSONArray("itembindings"));
		} else {
			// The cast picks the JSONArray constructor overload, since a bare null would be
			// ambiguous between overloads. The result is a registry with no bindings.
			bindings = new BindingRegistry((JSONArray) null);
		}
		// This has to run after setMode so that the registry's state matches the mode the adapter
		// now holds.
		bindings.setState(getMode());

		setItems(buildRows(null, forecasts, headerBind, markers));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns a non-null view only for rows the base class draws itself.
		View row = getRowView(position, convertView, parent, inflater, theme, context);
		if (row != null) {
			return row;
		}

		// Content rows: markers (Boolean) and headers are handled by getRowView above.
		ContentNode forecast = (ContentNode) getItem(position);
		View cell = convertView;
		// A cell is created only when there is no view to recycle; otherwise the recycled view is
		// bound again.
		if (cell == null) {
			cell = ActionHandlerProvider.getActionHandler(context).createNamedView(context, parent, cellName,
					LayoutIds.CELL_DETAILED_WEATHER_FORECAST, null, null, null);
		}
		// Only cells that implement TempUnitsListener get the units, and they get them again on
		// every bind.
		if (cell instanceof TempUnitsListener && tempUnits != null) {
			((TempUnitsListener) cell).setTempUnits(tempUnits);
		}
		bindings.bindAll(context, cell, forecast);
		return cell;
	}
}
