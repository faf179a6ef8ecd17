package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.fcm.FcmRegistration;
import se.lanteno.dynapp.fcm.PushRegistration;
import se.lanteno.dynapp.util.CollectionUtils;

public class UnregisterPushActionHandler extends BaseActionHandler {

    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
            "unregister-push"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        // The registered flag is cleared before unregistering, and the action always reports
        // success.
        FcmRegistration.setRegistered(context, false);
        PushRegistration.unregister(context);
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }
}
