/*
 * Marks the single key given as the action parameter unread in the shared ReadCountManager. An
 * empty or null parameter is refused with false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ReadCountManager;
import se.lanteno.dynapp.util.CollectionUtils;

public class MarkUnreadActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = CollectionUtils.setOf("mark-unread");

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (!TextUtils.isEmpty(action.getParameter())) {
            // The parameter is used directly as the read-count key, with no binding resolution.
            ReadCountManager.getInstance(context).markUnread(action.getParameter());
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return actionNames;
    }
}
