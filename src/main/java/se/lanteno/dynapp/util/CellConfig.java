package se.lanteno.dynapp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.cell.dynamic.layouts.PositionedLayoutParams;
import se.lanteno.dynapp.content.ContentArray;

/**
 * Reads common values of cell, list and layout configurations.
 */
public class CellConfig {
	private static final String TAG = CellConfig.class.getSimpleName();

	/**
	 * The scheme in "contentprovider" (see ContentProviderFactory), or null for the default
	 * provider.
	 */
	public static String getContentProvider(JSONObject config) {
		return config.optString("contentprovider", null);
	}

	/**
	 * The key of the item array inside loaded content, "items" by default.
	 */
	public static String getItemContentKey(JSONObject config) {
		return config.optString("itemcontentkey", "items");
	}

	/**
	 * The Gravity flags of "gravity", in the "position" form of positioned cells: space-separated
	 * top, bottom, left, right, center, center_horizontal, center_vertical. Top left by default.
	 */
	public static int getGravity(JSONObject config) {
		return PositionedLayoutParams.parseGravity(config.optString("gravity"));
	}

	/**
	 * The LinearLayout orientation of "orientation": VERTICAL for "vertical", else HORIZONTAL.
	 */
	public static int getOrientationFlag(JSONObject config) {
		return "vertical".equals(config.optString("orientation", null)) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
	}

	/**
	 * The orientation across the one of getOrientationFlag, for the content of each group: groups
	 * placed side by side stack their views vertically, and the other way round.
	 */
	public static int getOrientation(JSONObject config) {
		return getOrientationFlag(config) == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
	}

	/**
	 * A quality from 0 to 100: "low" 45, "medium" 67, "high" or empty 90, or a number from 0 to 100.
	 * Other values give 90.
	 */
	public static int parseWeight(String quality) {
		if ("low".equals(quality)) {
			return 45;
		}
		if ("medium".equals(quality)) {
			return 67;
		}
		if (TextUtils.isEmpty(quality) || "high".equals(quality)) {
			return 90;
		}
		try {
			int value = Integer.parseInt(quality);
			return value >= 0 && value <= 100 ? value : 90;
		} catch (NumberFormatException e) {
			return 90;
		}
	}

	/**
	 * The cell keys that the layout's binding under key (e.g. "cell") gives for the items, each
	 * once, in first-seen order. Null when the layout has no such binding.
	 */
	public static List<String> resolveProviderKeys(Context context, ContentArray items, JSONObject layout, String key) {
		String value = layout.optString(key);
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		JSONObject source = BindingResolver.toSource(value);
		List<String> keys = new ArrayList<>();
		if (items == null) {
			return keys;
		}
		for (int i = 0; i < items.size(); i++) {
			String cellKey = BindingResolver.resolveTextFromSource(context, source, items.get(i));
			if (!TextUtils.isEmpty(cellKey) && !keys.contains(cellKey)) {
				keys.add(cellKey);
			}
		}
		return keys;
	}

	/**
	 * The key names either a local resource or inline JSON. Returns null for an empty key or on a
	 * read or parse error.
	 */
	public static JSONObject loadCellConfig(ResourceLoader resourceLoader, String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		try {
			if (resourceLoader.existsLocally(key)) {
				return new JSONObject(resourceLoader.readVerifiedString(key));
			}
			return new JSONObject(key);
		} catch (IOException e) {
			Log.e(TAG, "Could not load cell config", e);
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse cell config", e);
		}
		return null;
	}
}
