package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import se.lanteno.dynapp.Action;

/**
 * Common superclass for actions that complete asynchronously.
 */
public abstract class AsyncCompleteAction extends BaseActionHandler {

    /**
     * Uses the same name check as isActionVisible but also carries a completion action. A null
     * action, an empty name or an unknown name returns false without calling performAction.
     */
    public final boolean handleIfSupported(Context context, Action action, Action completeAction) {
        if (action != null && !TextUtils.isEmpty(action.getAction()) && getActionNames().contains(action.getAction())) {
            return performAction(context, action, completeAction);
        } else {
            return false;
        }
    }

    /**
     * Called with an accompanying completion action. Note that the boolean return value is
     * the return value of the action, whereas the completion action is handled separately.
     * @param context the Android context
     * @param action the main action
     * @param completeAction an action that should be taken when the action completes
     * @return the return value from the action
     */
    protected abstract boolean performAction(Context context, Action action, Action completeAction);
}
