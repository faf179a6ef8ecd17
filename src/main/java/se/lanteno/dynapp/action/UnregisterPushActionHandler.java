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
        // Unregistering sends only while the registered flag is set, so the flag is cleared after
        // the unregister call. The action always reports success.
        PushRegistration.unregister(context);
        FcmRegistration.setRegistered(context, false);
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }
}
