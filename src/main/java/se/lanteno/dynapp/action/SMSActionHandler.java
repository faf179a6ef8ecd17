/*
 * Opens a messaging app addressed to the parameter through an sms: URI, and claims its action only
 * when the device can send SMS.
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

public class SMSActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("sms");
    @Override
    protected boolean handleAction(Context context, Action action) {
        IntentUtils.startIntent(context, Intent.ACTION_VIEW, Uri.parse("sms:" + action.getParameter()));
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }

    @Override
    public boolean canHandle(Context ctx, String actionName) {
        return supportedActions.contains(actionName) && IntentSupport.canSendSms(ctx);
    }
}
