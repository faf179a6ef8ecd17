/*
 * Triggers a load on a content provider chosen by the host of the action's parameter URI and
 * discards whatever is loaded. Any exception during parsing, provider creation or loading is
 * logged as a warning and gives false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentProviderFactory;
import se.lanteno.dynapp.util.CollectionUtils;

public class ContentProviderPokeActionHandler extends BaseActionHandler {

	private static final String logTag = "ContentProviderPokeActionHandler";
	private static final Set<String> actionNames = CollectionUtils
			.setOf("content-provider-poke");

	@Override
	protected boolean handleAction(Context context, Action action) {
		try {
			Uri uri = Uri.parse(action.getParameter());
			ContentProviderFactory.create(context, uri.getHost()).load(uri.toString());
			return true;
		} catch (Exception e) {
			Log.w(logTag, "content-provider-poke failed to handle: " + action.getParameter());
		}
		return false;
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}
}
