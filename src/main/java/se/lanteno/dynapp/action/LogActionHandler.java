/*
 * Accepts the "log" action and does nothing with it, so it counts as handled with true and has no
 * side effect.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.CollectionUtils;

public class LogActionHandler extends BaseActionHandler {

	private static final Set<String> actionNames = CollectionUtils.setOf("log");

	@Override
	protected boolean handleAction(Context context, Action action) {
		return true;
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}
}
