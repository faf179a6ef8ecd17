/*
 * Opens the dialer with the action's parameter as a tel: number, which fills the number in without
 * placing a call.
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

public class PhoneActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("phone");
    @Override
    protected boolean handleAction(Context context, Action action) {
        IntentUtils.startIntent(context, Intent.ACTION_DIAL, Uri.parse("tel:" + action.getParameter()));
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }

    @Override
    public boolean canHandle(Context ctx, String actionName) {
        // For a supported action name this still returns false on devices that cannot make calls.
        return supportedActions.contains(actionName) && IntentSupport.canCall(ctx);
    }
}
