/*
 * Maps variable ids to the targets that display them, and pushes new values to those targets.
 * addBinding files a target under the first dot-separated segment of its resource path.
 * notifyBindings later looks up that segment and turns the value into text for each target.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.BindingResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.util.JsonUtils;

public class FieldBindingRegistry {
	private Map<String, List<BindingTarget>> listeners = new HashMap<String, List<BindingTarget>>();

	public static String resolveValue(Context context, String textResource, ContentNode contentSource) {
		JSONObject source = BindingResolver.toSource(textResource);
		boolean useValue = "local".equals(source.optString("type"));
		return BindingResolver.resolveTextFromSource(context, source, contentSource);
	}

	public void addBinding(BindingTarget textView, String textResource) {
		// A path such as "user.name" is filed under "user". Only a path made entirely of dots
		// splits to nothing and is ignored; a target added twice is notified twice.
		String[] split = textResource.split("\\.");
		if(split.length == 0) {
			return;
		}
		String variableId = split[0];
		List<BindingTarget> list = listeners.get(variableId);
		if(list == null) {
			list = new ArrayList<BindingTarget>();
			listeners.put(variableId, list);
		}
		list.add(textView);
	}

	public void notifyBindings(String variableId, Object value) {
		List<BindingTarget> list = listeners.get(variableId);
		if(list == null) {
			return;
		}

		for (BindingTarget listener : list) {

			String textValue = "";
			if(value instanceof String) {
				textValue = (String) value;
			} else if(value instanceof JSONObject) {
				String[] split = listener.getKey().split("\\.");
				// A key without a dot, such as "user", gives no sub-path into the object, so that
				// target is skipped.
				if(split.length == 0 || split[0].length() >= listener.getKey().length()) {
					continue;
				}
				// For a key of "user.address.city" the path read from the object is
				// "address.city".
				String noObject = listener.getKey().substring(split[0].length() + 1);
				textValue = JsonUtils.getStringByPath((JSONObject) value, noObject);
			}

			// Values that are neither a String nor a JSONObject, null included, reach the target
			// as an empty string.
			listener.setValue2(textValue);
		}
	}
}
