/*
 * Sets a compound button's checked state from the resolved source text, and throws a runtime
 * exception for any other view.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.ActionModel;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.content.ContentNode;

public class CheckedBinder implements ViewBinder {

	@Override
	public String bind(Context context, BindingRegistry environment, View view, ActionModel action, ContentNode content) {
		if (!(view instanceof CompoundButton)) {
			throw new RuntimeException("Trying to bind using " + CheckedBinder.class.getSimpleName() + " on " + view);
		}

		JSONObject source = action.getSource();
		if (source != null) {
			String valueStr = BindingResolver.resolveTextFromSource(context, source, content);
			// Null text leaves the current state unchanged; only the exact text true checks the
			// button, so TRUE or 1 unchecks it.
			if (valueStr != null) {
				((CompoundButton)view).setChecked("true".equals(valueStr));
			}
		}
		return null;
	}
}
