/*
 * Opens a maps directions URL with the action parameter as the destination. It claims "directions"
 * only when IntentSupport reports that maps can be opened.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.IntentSupport;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.IntentUtils;

public class DirectionsActionHandler extends BaseActionHandler {

	private static final Set<String> actionNames = CollectionUtils.setOf("directions");
	private static final String logTag = DirectionsActionHandler.class.getSimpleName();

	@Override
	protected boolean handleAction(Context context, Action action) {
		if (!TextUtils.isEmpty(action.getParameter())) {
			try {
				// The destination is URL-encoded, for example "Main St 1" becomes "Main+St+1", so
				// spaces and reserved characters do not break the daddr query.
				IntentUtils.startIntent(
						context,
                        Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + URLEncoder.encode(action.getParameter(), "utf-8"))
                        );
				return true;
			} catch (UnsupportedEncodingException e) {
				Log.e(logTag, "Could not create URI", e);
			}
		}
		// An empty or null parameter gives false without starting anything.
		return false;
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}

    /**
     * Adds a maps-availability check to the plain name match used by the base class.
     */
    @Override
    public boolean canHandle(Context context, String actionName) {
        return actionNames.contains(actionName) && IntentSupport.canOpenMaps(context);
    }
}
