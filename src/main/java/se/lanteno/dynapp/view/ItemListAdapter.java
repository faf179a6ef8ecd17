/*
 * Builds list or grid cells for the nodes of a content array from a JSON config. The constructor
 * reads the detail-action settings and the optional "layout" block, registers every cell key the
 * layout can produce as a view type, and computes one shared LayoutParams size for all cells.
 * getView creates a named cell per item, optionally wrapped in a badge frame, then binds the item
 * through a BindingRegistry chosen by a per-item path and cached by that path. The click handlers
 * turn the same detail settings into an ActionBuilder and execute it, while isEnabled asks the
 * action filter whether the resolved detail action can be handled.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionFilter;
import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.ActionHandlerProvider2;
import se.lanteno.dynapp.BadgeHelper;
import se.lanteno.dynapp.BadgeType;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.Action.ActionBuilder;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.ActionHandlers;
import se.lanteno.dynapp.cell.dynamic.CellBuildException;
import se.lanteno.dynapp.cell.dynamic.CellNotFoundException;
import se.lanteno.dynapp.cell.dynamic.CellProvider;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.CellConfig;
import se.lanteno.dynapp.util.JsonUtils;

/**
 * Adapter that builds configurable cells for the items of a content array.
 */
public class ItemListAdapter
		extends BaseAdapter
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = ItemListAdapter.class.getSimpleName();

	private final Context context;
	private final ContentArray items;
	private final JSONObject config;

	private final ScreenMode source;

	private JSONObject longPressAction;
	private String detailAction;
	private String detailParameter;
	private String detailConfirm;
	private String detailConfig;
	private String detailContent;
	private boolean forwardContent;
	private String detailAffinity;
	private String detailTitle;
	private String detailTarget;
	private String detailStatistics;
	private JSONObject itemBindingsKey;
	private JSONObject itemBadge;
	private String badgeCell;
	private JSONObject cellBindings;
	private final ViewGroup.LayoutParams layoutParams;
	private int horizontalSpacing;
	private JSONObject cellConfig;
	/**
	 * Keyed by the resolved bindings path, so all items that resolve to the same path share one
	 * registry; entries are added but never removed.
	 */
	private Map<String, BindingRegistry> itemBindingsCache = new HashMap<String, BindingRegistry>();

	/**
	 * A key's position in this list is its view type number; it is filled only in the constructor,
	 * so getViewTypeCount stays constant afterwards.
	 */
	private List<String> viewTypes = new ArrayList<String>();

	public ItemListAdapter(Context context, ResourceLoader resourceLoader, JSONObject config, ContentArray items, Point bounds, ScreenMode source) {
		super();
		this.config = config;
		this.source = source;
		this.context = context;
		this.items = items;

		// Both stay 0 unless the layout supplies them, and 0 selects the relative-height branch
		// below.
		double height = 0;
		double width = 0;
		if (config != null) {
			longPressAction = config.optJSONObject("longpressaction");
			detailAction = config.optString("detailaction");
			detailParameter = config.optString("detailparameter");
			detailConfirm = config.optString("detailconfirm");
			detailConfig = config.optString("detailconfig", null);
			detailContent = config.optString("detailcontent", null);
			forwardContent = config.optBoolean("forwardcontent", false);
			detailAffinity = config.optString("detailaffinity", null);
			detailTitle = config.optString("detailtitle", null);
			detailTarget = config.optString("detailtarget", null);
			detailStatistics = config.optString("detailstatistics", null);
			itemBadge = config.optJSONObject("itembadge");
		}
		int columns = 1;
		// Height in dp for a 320 dp wide screen; it is scaled to the real width and divided among
		// the columns further down.
		double relativeHeight = 320;
		boolean sizeToFit = false;
		if (config != null) {
			if (config.has("layout")) {
				JSONObject layout = config.optJSONObject("layout");
				if (layout != null) {
					addViewTypes(CellConfig.resolveProviderKeys(context, items, layout, "cell"));
					badgeCell = layout.optString("badgecell", null);
					cellBindings = BindingResolver.toSource(layout.optString("cell"));
					horizontalSpacing = UiHelper.dpToPxRounded(context, layout.optInt("horizontalspacing"));
					loadCellConfig(resourceLoader, layout.optString("cellconfig", null));
					// optInt yields 0 when "columns" is absent, and any value below 1 keeps the
					// single column.
					int c = layout.optInt("columns");
					if (c >= 1) {
						columns = c;
					}
					double r = layout.optDouble("relativeheight", 0);
					if (r != 0) {
						// Calculate fractional height using 320 as base width
						relativeHeight = r;
					}
					height = layout.optDouble("height", 0);
					width = layout.optDouble("width", 0);
					sizeToFit = layout.optBoolean("sizetofit", false);
				}
			}
			// Defaults to the literal "itembindings"; each item resolves this source to a path
			// inside config that names its bindings array.
			itemBindingsKey = BindingResolver.toSource(config.optString("itembindingskey", "itembindings"));
		}

		int heightPx;
		int widthPx;
		// Absolute sizing needs both dimensions; if either is 0 the cell falls back to full width
		// and relative height.
		if (height != 0 && width != 0) {
			// If both width and height are absolute in dp, calculate absolute pixel size
			heightPx = UiHelper.dpToPxRounded(context, (int) height);
			widthPx = UiHelper.dpToPxRounded(context, (int) width);
			// The width is clamped to the available bounds before any fit scaling.
			widthPx = Math.min(widthPx, bounds.x);
			if (sizeToFit) {
				// TODO: What if height > width?
				// Height is scaled by the same factor as the width
				double scale;
				if (horizontalSpacing > 0) {
					scale = UiHelper.calculateFitScaleWithMargin(bounds, widthPx, horizontalSpacing);
				} else {
					scale = UiHelper.calculateFitScale(bounds, widthPx);
				}
				// The compound assignment truncates the scaled double back to int, and height gets
				// the same factor so the aspect ratio holds.
				widthPx *= scale;
				heightPx *= scale;
			}
		} else {
			// Calculate fractional height, and use full width
			int measuredDefaultWidth = UiHelper.dpToPxRounded(context, 320);
			float widthRatio = (float) bounds.x / measuredDefaultWidth;
			// Example: bounds.x equals the 320 dp width, so widthRatio is 1; relativeHeight 160
			// and 2 columns give ceil(80) = 80 dp per cell.
			heightPx = UiHelper.dpToPxRounded(context, (int) Math.ceil((widthRatio * relativeHeight) / columns));
			widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		// Picks the LayoutParams class by platform level; both carry the same computed width and
		// height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			layoutParams = new ViewGroup.LayoutParams(widthPx, heightPx);
		} else {
			layoutParams = new AbsListView.LayoutParams(widthPx, heightPx);
		}
	}

	/**
	 * Adds keys in first-seen order and skips duplicates. A null list leaves viewTypes empty, so
	 * the adapter reports a single view type.
	 */
	private void addViewTypes(List<String> keys) {
		if (keys == null) {
			return;  // There are no views to add, not even the default
		}
		for (String key : keys) {
			if (!viewTypes.contains(key)) {
				viewTypes.add(key);
			}
		}
	}

	/**
	 * Resolves the layout's cell binding against the item; the result both selects the view type
	 * and names the cell that getView creates.
	 */
	private String getCellKey(int position) {
		return BindingResolver.resolveTextFromSource(context, cellBindings, getItem(position));
	}

	/**
	 * The key is either the name of a locally stored resource or inline JSON text. On any read or
	 * parse failure the error is logged and cellConfig stays unset.
	 */
	private void loadCellConfig(ResourceLoader resourceLoader, String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		} else if (resourceLoader.existsLocally(key)) {
			try {
				cellConfig = new JSONObject(resourceLoader.readVerifiedString(key));
			} catch (IOException e) {
				Log.e(TAG, "Could not load cell config", e);
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse cell config", e);
			}
		} else {
			try {
				cellConfig = new JSONObject(key);
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse inline cell config", e);
			}
		}
	}

	/**
	 * Runs on every getView, recycled views included, so the badge always shows the current item.
	 * Type, value and override are templates resolved against the node.
	 */
	private void applyItemBadge(View view, ContentNode node) {
		BadgeType type = BadgeType.fromString(BindingResolver.resolveTextFromString(context, itemBadge.optString("type"), node));
		String value = BindingResolver.resolveTextFromString(context, itemBadge.optString("value"), node);
		String format = BindingResolver.resolveTextFromString(context, itemBadge.optString("override"), node);
		BadgeHelper.populateBadge(view, type, value, format);
	}

	public ContentArray getItems() {
		return items;
	}

	@Override
	public int getCount() {
		// A null array reports zero rows, which keeps getItem from being reached with no items.
		return items != null ? items.size() : 0;
	}

	@Override
	public ContentNode getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// getView must return a previously built view of the specified type, or null when there is no recycled view
		// getViewTypeCount must return a (constant) maximum number of view types for this adapter
		// getItemViewType must return a value that lies between 0 and [getViewTypeCount() - 1]
		int i = viewTypes.indexOf(getCellKey(position));
		// Keys not found in viewTypes map to type 0, the type of the first registered key.
		return i == -1 ? 0 : i;  // We must never return -1
	}

	@Override
	public int getViewTypeCount() {
		// getView must return a previously built view of the specified type, or null when there is no recycled view
		// getViewTypeCount must return a (constant) maximum number of view types for this adapter
		// getItemViewType must return a value that lies between 0 and [getViewTypeCount() - 1]
		return viewTypes.size() > 0 ? viewTypes.size() : 1;  // At least one view type must always be provided
	}

	/**
	 * A recycled view of the right type is reused as is; only the badge and the item bindings are
	 * applied again below.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// getView must return a previously built view of the specified type, or null when there is no recycled view
		if (getViewTypeCount() > 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Do not recycle views on older platforms when there are several view types
			view = null;
		}

		if (view == null) {
			String itemTypeKey = getCellKey(position);
			// Creates the cell named by the item's key, with default_cell as the layout passed
			// alongside it.
			view = ActionHandlerProvider.getActionHandler(context).createNamedView(context, parent, itemTypeKey, LayoutIds.default_cell, null, null, cellConfig);

			// Add badge overlay
			if (itemBadge != null) {
				// Uses the configured badge cell only when it is named and the provider knows it;
				// any build failure falls through to the stock item_badge layout.
				CellProvider provider = ActionHandlers.getHandler(context);
				FrameLayout badge = null;
				if (!TextUtils.isEmpty(badgeCell) && provider.hasCell(badgeCell)) {
					try {
						badge = (FrameLayout) provider.createCell(context, badgeCell, parent);
					} catch (CellBuildException e) {
						Log.e(TAG, "Invalid badge configuration", e);
					} catch (CellNotFoundException e) {
						Log.e(TAG, "No configuration for badge", e);
					}
				}
				if (badge == null) {
					badge = (FrameLayout) LayoutInflater.from(context).inflate(LayoutIds.item_badge, parent, false);
					BadgeHelper.initMenuBadge(badge, ThemeManager2.getTheme(context));
				}
				// The inner cell fills the badge frame, and the frame takes the computed cell
				// size. Index 0 places the cell beneath the badge's own children.
				view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				badge.addView(view, 0);
				view = badge;
				view.setLayoutParams(layoutParams);
			} else {
				view.setLayoutParams(layoutParams);
			}
		}

		ContentNode item = getItem(position);
		if (itemBadge != null) {
			applyItemBadge(view, item);
		}

		// The registry is looked up per item because items can resolve to different bindings
		// paths.
		BindingRegistry itemBindings = getItemBindings(item);
		itemBindings.bindAll(context, view, item);
		return view;
	}

	/**
	 * Returns BindingRegistry.EMPTY when the item resolves to an empty path or config has no array
	 * at that path. Those results are not cached, so the lookup repeats for such items. New
	 * registries get the adapter's screen mode as their state.
	 */
	protected BindingRegistry getItemBindings(ContentNode itemData) {
		String itemBindingsPath = BindingResolver.resolveTextFromSource(context, itemBindingsKey, itemData);
		if (TextUtils.isEmpty(itemBindingsPath)) {
			Log.w(TAG, "No item bindings key for item " + itemData);
			return BindingRegistry.EMPTY;
		}
		BindingRegistry registry = itemBindingsCache.get(itemBindingsPath);
		if (registry != null) {
			return registry;
		}
		JSONArray itemBindings = JsonUtils.getJSONArrayByPath(config, itemBindingsPath);
		if (itemBindings == null) {
			Log.w(TAG, "No item bindings for item " + itemData);
			return BindingRegistry.EMPTY;
		}
		registry = new BindingRegistry(itemBindings);
		registry.setState(source);
		itemBindingsCache.put(itemBindingsPath, registry);
		return registry;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows stay disabled when "detailaction" is absent or empty, and otherwise only when the
		// filter cannot handle the action resolved for that item.
		if (detailAction != null && detailAction.length() > 0 && getItem(position) != null) {
			String action = BindingResolver.resolveTextFromString(context, detailAction, getItem(position));
			ActionFilter handler = ActionHandlerProvider2.getHandler(context);
			return handler.canHandle(context, action);
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContentNode item = (ContentNode) parent.getItemAtPosition(position);
		ActionBuilder builder = new ActionBuilder();

		// With forwardContent the whole array is passed on; otherwise only the content that
		// "detailcontent" resolves to for this item.
		if (forwardContent) {
			builder.setContentList(items);
		} else {
			builder.setContentResolved(context, detailContent, item);
		}

		BindingRegistry itemBindings = getItemBindings(item);
		// A non-empty "title" binding of the item takes precedence; "detailtitle" is used only
		// when it is empty.
		String title = itemBindings.getBoundValue(context, "title", item);
		if (TextUtils.isEmpty(title)) {
			builder.setTitleResolved(context, detailTitle, item);
		} else {
			builder.setTitle(title);
		}
		builder.setActionResolved(context, detailAction, item);
		builder.setParameterResolved(context, detailParameter, item);
		builder.setConfirm(context, detailConfirm, item);
		builder.setConfigResolved(context, detailConfig, item);
		builder.setSelectionContent(item);
		builder.setAffinityResolved(context, detailAffinity, item);
		builder.setTargetResolved(context, detailTarget, item);
		builder.setStatisticsResolved(context, detailStatistics, item);

		builder.execute(context);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns the execution result, so the long press counts as handled only when the action
		// ran. Without "longpressaction" it returns false.
		if (longPressAction != null) {
			ContentNode itemData = (ContentNode) parent.getItemAtPosition(position);
			ActionBuilder builder = new ActionBuilder();
			builder.applyLegacyJson(context, longPressAction, itemData);
			return builder.execute(context);
		}
		return false;
	}

}
