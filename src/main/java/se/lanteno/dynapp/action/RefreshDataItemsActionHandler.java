/*
 * Starts a refresh of the data items named by the action's parameter. The refresh needs a
 * FragmentActivity to host it, so any other context reports the action as not handled.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.RefreshAction;
import se.lanteno.dynapp.util.CollectionUtils;

public class RefreshDataItemsActionHandler extends BaseActionHandler {
    private static final Set<String> supportedActions = CollectionUtils.setOf("refresh-data-items");

    @Override
    protected boolean handleAction(Context context, Action action) {
        if (context instanceof FragmentActivity) {
            new RefreshAction((FragmentActivity)context, action.getParameter()).refresh();
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getActionNames() {
        return supportedActions;
    }
}
