/*
 * Clears stored form values and broadcasts the change so that listening receivers can update. A
 * parameter names one form store to remove, and the broadcast action is the receiver's class name
 * plus "-" and that name. With no parameter, every store is cleared and the broadcast uses the
 * "-ALL" suffix.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.CollectionUtils;
import se.lanteno.dynapp.view.form.ContentChangeReceiver;
import se.lanteno.dynapp.view.form.PersistentFormStore;

public class ResetValuesActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("reset-values");

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (!TextUtils.isEmpty(action.getParameter())) {
            PersistentFormStore.remove2(context, action.getParameter());
            // e.g. parameter "signup" gives the action
            // "se.lanteno.dynapp.view.form.ContentChangeReceiver-signup".
            Intent intent = new Intent(ContentChangeReceiver.class.getName() + "-" + action.getParameter());
            context.sendBroadcast(intent);
        } else {
            PersistentFormStore.clearAll(context);
            Intent intent = new Intent(ContentChangeReceiver.class.getName() + "-ALL");
            context.sendBroadcast(intent);
        }
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
