/*
 * Resets the unread counts for the GUIDs given in the action's parameter through the shared
 * read-count manager; an empty parameter reports the action as not handled.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ReadCountManager;
import se.lanteno.dynapp.util.CollectionUtils;

public class ResetUnreadCountActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("reset-unread-count");

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (!TextUtils.isEmpty(action.getParameter())) {
            ReadCountManager.getInstance(context).refreshGuids(action.getParameter());
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
