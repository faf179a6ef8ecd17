/*
 * Turns a table list configuration and its content into rows, one horizontal LinearLayout per item
 * with one cell per configured column. The constructor reads the config once (click and long-press
 * actions, search keys, columns, row height, item bindings, font and colour, boundary markers) and
 * builds the row list through buildRows. getView lets getRowView draw the non-item rows and
 * otherwise creates or reuses a table row, binds the item to it and alternates the background.
 * setContent creates one filter subscriber per search trigger topic; start and stop subscribe and
 * unsubscribe them on EventBus2, and destroy stops them and clears the map.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.ContentNotFoundException;
import se.lanteno.dynapp.event.DestroyableComponent;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.event.FilterSubscriber;
import timber.log.Timber;

/**
 * Adapter for inflating list items of type table.
 */
public class TableContentAdapter extends SectionedListAdapter
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DestroyableComponent {

	/**
	 * Column definitions from "layout"."columns"; stays null if the config is null or its layout
	 * cannot be read.
	 */
	private JSONArray columns = null;
	private BindingRegistry itemBindings = null;
	private Context context;
	private LayoutInflater inflater;
	private ThemeManager styler;
	/**
	 * Theme keys for cell font and text colour; both default to "tableText" and can be replaced by
	 * config.
	 */
	private String font = "tableText";
	private String textColor = "tableText";
	/**
	 * Filter subscribers keyed by topic; a repeated topic replaces the earlier entry.
	 */
	private Map<String, FilterSubscriber> triggers = new HashMap<>();
	
	
	/**
	 * Raw row height string, resolved each time a row is created.
	 */
	private String rowHeight;

	private JSONObject longPressAction;

	/**
	 * Resolved against the clicked node; optString leaves them empty when the keys are absent.
	 */
	private String detailAction;
	private String detailParameter;
	private String detailConfirm;

	private final JSONObject config;

	public TableContentAdapter(Context context, JSONObject config,
							   ContentNode sectionItem, ContentArray items) {
		this(context, config, sectionItem, items, null);
	}

	public TableContentAdapter(Context context, JSONObject config,
							   ContentNode sectionItem, ContentArray itemsArray,
							   ScreenMode mode) {
		this.context = context;


		this.config = config;
		setMode(mode);

		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Styler etc.
		this.styler = ThemeManager2.getTheme(context);

		// With a null config nothing past this point is set, so columns and itemBindings stay null
		// and no rows are built.
		if (config != null){

			this.longPressAction = config.optJSONObject("longpressaction");

			this.detailAction = config.optString("detailaction");
			this.detailParameter = config.optString("detailparameter");
			this.detailConfirm = config.optString("detailconfirm");

			setSearchKeys(config.optJSONArray("searchkeys"));

			// A missing "layout" or "columns" throws and skips the rest of the setup, leaving font
			// and colour at their defaults.
			try {
				//Load the item layout config
				JSONObject item_layout = config.getJSONObject("layout");
				this.columns = item_layout.getJSONArray("columns");

				//Load items array
				if (sectionItem != null) {
					try {
						// The section's own array under "itemcontentkey" (default "items")
						// replaces the passed items; if it is missing, the passed array is kept.
						itemsArray = sectionItem.getArray(config.optString("itemcontentkey", "items"));
					} catch (ContentNotFoundException e) {
						Timber.e(e, "Could not read content");
					}
				}
				rowHeight = item_layout.optString("rowheight");
				this.itemBindings = new BindingRegistry(config.optJSONArray("itembindings"));
				// Follows setMode above, so the bindings take the mode given to the
				// constructor.
				this.itemBindings.setState(getMode());
				

				//Optional font and text color for all cells, event though it could be
				//set for each cell individually
				font = config.optString("font", "tableText");
				textColor = config.optString("textcolor", "tableText");

				JSONObject defaultBoundaryConfig = config.optJSONObject("boundarymarker");
				JSONArray boundaryConfigs = config.optJSONArray("boundarymarkers");

				SectionTitle sectionTitle = new SectionTitle(context, config);
				setItems(buildRows(sectionTitle, itemsArray, defaultBoundaryConfig, boundaryConfigs));

				} catch (JSONException e) {
				Timber.e(e, "Could not configure view");
			}
		}
	}

	/**
	 * Builds one cell: "text" gives a single-line themed text view, "image" a fit-centre image
	 * view, any other type returns null. Width "25%" becomes weight 25 with zero width, "48px" is
	 * passed through dpToPxRounded as 48, and anything else gives a zero-size cell and a log
	 * entry.
	 */
	private View createCell(String identifier, String type, String width, String font, String color)
	{
		View cell = null;
		if("text".equals(type))
		{
			androidx.appcompat.widget.AppCompatTextView text = new androidx.appcompat.widget.AppCompatTextView(context);
			cell = text;
			text.setMaxLines(1);
			text.setGravity(Gravity.CENTER_VERTICAL);
			styler.applyFont(text, font);
			text.setTextColor(styler.getColor(color));
		}
		else if ("image".equals(type))
		{
			ImageView image = new ImageView(context);
			cell = image;
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		if(cell != null)
		{
			LinearLayout.LayoutParams params = null;
			if(width.endsWith("%"))
			{
				// A non-numeric width throws here; createRow's catch then stops adding the
				// remaining columns.
				float value = Float.parseFloat(width.substring(0, width.length()-1));
				params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, value);
			}
			else if(width.endsWith("px"))
			{
				int value = Integer.parseInt(width.substring(0, width.length()-2));
				params = new LinearLayout.LayoutParams( UiHelper.dpToPxRounded(context, value), ViewGroup.LayoutParams.MATCH_PARENT, 0.0f);
			}
			else
			{
				params = new LinearLayout.LayoutParams(0, 0);
				Timber.e("Can not create cell %s %s %s", identifier, type, width);
			}
			cell.setLayoutParams(params);

			if(identifier != null)
			{
				// The cell is tagged with the column's "view" name.
				cell.setTag(identifier);
			}
		}

		return cell;
	}

	private View createRow(final JSONArray columns, final String font, final String color) {
		LinearLayout row = new LinearLayout(context);
		// Rows default to 32 dp when no usable row height is configured.
		int height = resolveRowHeight( UiHelper.dpToPxRounded(context, 32));
		row.setLayoutParams(new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
				height));
		try
		{
			// Any failure, such as a missing "view", "type" or "width", ends the loop; the row
			// keeps the cells added so far.
			for(int i=0; i<columns.length(); i++)
			{
				JSONObject column = columns.getJSONObject(i);
				View cell = createCell(column.getString("view"), column.getString("type"), column.getString("width"), font, color);
				row.addView(cell);
			}
		}
		catch (Exception e) {
			Timber.d(e, "Failed to parse column configuration");
		}

		return row;
	}

	/**
	 * The row height is resolved through bindings first: "wrap" gives WRAP_CONTENT, "40" gives
	 * dpToPx(40), and an empty or non-numeric result falls back to defaultHeight.
	 */
	private int resolveRowHeight(int defaultHeight) {
		String result = BindingResolver.resolveTextFromString(context, rowHeight, null);
		if (!TextUtils.isEmpty(result)){
			if ("wrap".equals(result)){
				return ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			try {
				return UiHelper.dpToPx(context, Double.parseDouble(result));
			} catch (NumberFormatException e){
				Timber.e("Could not resolve row height");
			}
		}
		return defaultHeight;
	}

	@Override
	public void destroy() {
		// Stops first so every subscriber is unsubscribed before the map is emptied.
		stop();
		triggers.clear();
	}

	@Override
	public void setContent(ContentNode sectionItem) {
		// Without a config or "searchtriggers" entry no subscribers are created and start is not
		// called.
		if (config != null && config.has("searchtriggers")){
			try {
				JSONArray sources = config.getJSONArray("searchtriggers");
				for (int i = 0; i < sources.length(); i++){
					try {
						String topic = sources.getString(i);
						FilterSubscriber trigger = FilterSubscriber.create(this, context, topic,
								sectionItem);
						// Keyed by the subscriber's own topic.
						triggers.put(trigger.getTopic(), trigger);
					} catch (JSONException e){
						Timber.e(e, "Could not create search trigger");
					}
				}
			} catch (JSONException e) {
				Timber.e(e, "Invalid searchtriggers configuration");
			}
			// Subscribes every trigger created, even when some topics failed.
			start();
		}
	}

	@Override
	public View getView(int position, View cell, ViewGroup parent) {
		// getRowView returns a view for rows it draws itself; null means this position is a table
		// item.
		View result = getRowView(position, cell, parent, inflater, styler, context);
		if (result != null) {
			return result;
		}
		if(cell == null)
		{
			cell = createRow(columns, font, textColor);
		}


		//Bind the item to the row
		ContentNode item = (ContentNode) getItem(position);
		if(item != null)
		{
			this.itemBindings.bindAll(context, cell, item);
		}
		else
		{
			Timber.e("Failed to parse item: %s", getItem(position));
		}

		// The item's own index drives the striping when available. Example: index 3 gives 3 % 2 =
		// 1 and so "tableBackgroundAlt", independent of title rows that shift list positions.
		final int index = item instanceof IndexedContent? ((IndexedContent) item).getIndex() : position;
		final String background = (index % 2 == 0 ? "tableBackground" : "tableBackgroundAlt");
		styler.setBackground(context, cell, background);
		return cell;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int index, long id) {
		// Reading through the AdapterView resolves the position as the list sees it, including any
		// wrapping adapter.
		Object item = parent.getItemAtPosition(index);
		if(item instanceof ContentNode)
		{
			ContentNode node = (ContentNode)item;

			Action.ActionBuilder builder = new Action.ActionBuilder();
			builder.setActionResolved(context, detailAction, node);
			builder.setParameterResolved(context, detailParameter, node);
			builder.setConfirm(context, detailConfirm, node);
			
			// The action title comes from the "title" item binding.
			builder.setTitle(this.itemBindings.getBoundValue(context, "title", node));
			builder.setSelectionContent(node);
			builder.execute(context);

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View cell, int index, long id) {

		// Without a long-press action, false is returned so the long click is not consumed.
		if (longPressAction != null) {
			Object selected = parent.getItemAtPosition(index);
			if (selected instanceof ContentNode) {
				ContentNode item = (ContentNode) selected;
				Action.ActionBuilder builder = new Action.ActionBuilder();
				builder.applyJson(context, longPressAction, item, true);
				return builder.execute(context);
			}
		}
		return false;
	}

	@Override
	public void start() {
		// Runs from setContent and again on resume, when the fragment starts a Startable adapter.
		for (Map.Entry<String, FilterSubscriber> trigger : triggers.entrySet()) {
			EventBus2.Companion.subscribe(this.context, trigger.getValue(), trigger.getKey());
		}
	}

	@Override
	public void stop() {
		for (Map.Entry<String, FilterSubscriber> trigger : triggers.entrySet()) {
			EventBus2.Companion.unsubscribe(this.context, trigger.getValue());
		}
	}

}
