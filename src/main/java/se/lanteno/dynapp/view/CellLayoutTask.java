/*
 * Shows a tooltip cell inside a FrameLayout. doInBackground runs off the main thread: it loads the
 * content array and picks a position through TooltipUtils, storing both in fields. onPostExecute
 * then reads those fields on the main thread. It resolves the layout and bindings from the same
 * JSON, replaces the container's views and posts the slide-in.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.LayoutIds;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.UiHelper;
import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.extras.TooltipUtils;
import se.lanteno.dynapp.util.JsonUtils;

/**
 * Loads a cell into a tooltip container and slides the container in.
 * 
 * Uses {@link TooltipUtils} for additional functionality.
 * 
 */
public class CellLayoutTask extends AsyncTask<JSONObject, Void, JSONObject> {
	private ResourceLoader screen;
	private FrameLayout container;
	private Context context;
	private ContentArray cells;
	private int position;

	CellLayoutTask(Context context, ResourceLoader screen, FrameLayout container) {
		this.screen = screen;
		this.context = context;
		this.container = container;
	}

	@Override
	protected JSONObject doInBackground(JSONObject... params) {
		if (params.length > 0) {
			cells = TooltipUtils.loadContent(params[0], screen);
			// The content size bounds the chosen index. With no content, 0 is passed as the count.
			position = TooltipUtils.nextIndex(context, params[0],
					cells != null ? cells.size() : 0);
			return params[0];
		} else {
			return null;
		}
	}

	@Override
	protected void onPostExecute(final JSONObject result) {
		JSONObject l = result.optJSONObject("layout");
		String layoutId = null;
		// With no "layout" object, height stays -1, which equals MATCH_PARENT, and layoutId stays
		// null so the default layout is used.
		int height = -1;
		if (l != null) {
			layoutId = l.optString("cell");
			height = l.optInt("height",
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The height is given in dp. WRAP_CONTENT (-2) is kept as it is, because converting it
			// would produce a meaningless pixel size.
			if (height != LinearLayout.LayoutParams.WRAP_CONTENT) {
				height = UiHelper.dpToPxRounded(context, height);
			}
		}

		ContentNode cell = null;
		// A position past the end leaves cell null, and null is passed on to the binding and view
		// creation.
		if (cells != null && position < cells.size()) {
			cell = cells.get(position);
		}

		BindingRegistry bindings = null;
		boolean usingDefault = false;
		if (TextUtils.isEmpty(layoutId)) {
			// Use the default layout
			layoutId = "cell-tooltip-default";
			String iconUrl = result.optString("icon");
			// usingDefault is true only when no icon URL is given. createBinding and attachTooltip
			// both receive it.
			usingDefault = TextUtils.isEmpty(iconUrl);
			bindings = TooltipUtils.createBinding(context, cell, result,
					usingDefault, iconUrl);
		} else {
			JSONArray itemBindings;
			// Use the user-defined bindings
			itemBindings = JsonUtils.getJSONArrayByPath(result, "itembindings");
			bindings = new BindingRegistry(itemBindings);
		}

		container.removeAllViews();
		container.setVisibility(View.VISIBLE);
		// The container is made visible but fully transparent before the new cell is added.
		// Nothing in this method raises the alpha again; only the posted slideIn can change it.
		container.setAlpha(0f);

		View cellView = ActionHandlerProvider.getActionHandler(context)
				.createNamedView(context, container, layoutId,
						LayoutIds.tooltip_cell, bindings, cell, null);

		container.addView(cellView);
		container.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, height,
				TooltipUtils.getGravity(result)));

		TooltipUtils.attachTooltip(context, result, cell, usingDefault, cellView,
				container);

		// Posting runs slideIn on a later turn of the main loop, after the views and layout
		// parameters set above have been queued for layout.
		container.post(new Runnable() {
			@Override
			public void run() {
				TooltipUtils.slideIn(container, result);
			}
		});
	}
}
