/*
 * Starts a SENDTO intent with a mailto: URI built from the action parameter. It claims "email"
 * only when IntentSupport reports that email can be sent.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.IntentSupport;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.util.IntentUtils;

public class EmailActionHandler extends BaseActionHandler {

	private static final Set<String> actionNames = CollectionUtils.setOf("email");

	@Override
	protected boolean handleAction(final Context context, final Action action) {
		IntentUtils.startIntent(
				context,
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + action.getParameter())
                );
		// The outcome of startIntent is not checked, so true is returned once it has been called.
		return true;
	}

	@Override
	public Set<String> getActionNames() {
		return actionNames;
	}

    @Override
    public boolean canHandle(Context context, String actionName) {
        return actionNames.contains(actionName) && IntentSupport.canSendEmail(context);
    }
}
