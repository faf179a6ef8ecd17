/*
 * Binds a cell collection view from the action's source. The resolved type text becomes its
 * content and the registry's state becomes its origin affinity. The config, resolved against
 * content when it is a JSON object, becomes its config string. With no source nothing is set, and
 * the method always returns null.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.cell.dynamic.collection.CellCollectionView;
import se.lanteno.dynapp.content.ContentNode;

public class CellCollectionBinder implements ViewBinder {

	@Override
	public String bind(Context context, BindingRegistry environment, View view, ActionModel action, ContentNode content) {
		CellCollectionView cellCollection = (CellCollectionView) view;
		JSONObject source = action.getSource();
		if (source != null) {
			// Content is set only when the source has a type entry; the affinity and config below
			// are set either way.
			if (source.has("type")) {
				String typeStr = BindingResolver.resolveTextFromSource(context, source, content);
				cellCollection.setContent(typeStr);
			}
			cellCollection.setOriginAffinity(environment.getState());

			JSONObject config = source.optJSONObject("config");
			// A config that is not a JSON object is passed as plain text without resolving;
			// optString yields an empty string when the key is absent.
			if (config == null) {
				cellCollection.setConfig(source.optString("config"));
			} else {
				String configStr = BindingResolver.resolveTextFromString(context, config.toString(), content);
				cellCollection.setConfig(configStr);
			}
		}

		return null;
	}
}
