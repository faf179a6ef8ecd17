/*
 * Registers the app for push messages. The registered flag is stored first, then registration is
 * started, and the action always counts as handled.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.fcm.FcmRegistration;
import se.lanteno.dynapp.fcm.PushRegistration;
import se.lanteno.dynapp.util.CollectionUtils;

public class RegisterPushActionHandler extends BaseActionHandler implements ActionMarker {
    private static final Set<String> supportedActions = CollectionUtils.setOf("register-push");

    @Override
    protected boolean handleAction(Context context, Action action) {
        FcmRegistration.setRegistered(context, true);

        PushRegistration.register(context);
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
