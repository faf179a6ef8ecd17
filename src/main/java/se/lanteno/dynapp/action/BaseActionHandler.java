package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.ActionFilter;

/**
 * Base for handlers keyed by a fixed set of action names.
 */
public abstract class BaseActionHandler implements ActionFilter {

    @Override
    public final boolean isActionVisible(Context context, Action action) {
        // A name match dispatches straight to handleAction, whose result becomes the return value.
        // Null actions and empty names return false.
        if (action != null && !TextUtils.isEmpty(action.getAction()) && getActionNames().contains(action.getAction())) {
            return handleAction(context, action);
        }
        return false;
    }

    /**
     * Handles the action. Actions whose name is not one of {@link #getActionNames()} never reach
     * this method.
     *
     * @param action  The Action to handle. This method trusts (and assumes) the action has been pre-inspected and is valid for further handling
     * @param context the Android context
     * @return true if the action was handled
     */
    protected abstract boolean handleAction(Context context, Action action);

    /**
     * Subclasses override this to add device capability checks on top of the name match.
     */
    @Override
    public boolean canHandle(Context context, String actionName) {
        return getActionNames().contains(actionName);
    }
}
