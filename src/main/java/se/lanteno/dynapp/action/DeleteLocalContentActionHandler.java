/*
 * Clears locally stored modifications for the key given as the action parameter, using the shared
 * ModificationStore.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.modifications.ModificationStore;
import se.lanteno.dynapp.util.CollectionUtils;

public class DeleteLocalContentActionHandler extends BaseActionHandler {

    private static final Set<String> actionNames = CollectionUtils.setOf("delete-local-content");

    @Override
    protected boolean handleAction(Context context, Action action) {
        String key = action.getParameter();
        // Only null is refused here; an empty string is still passed to clearContent and the
        // result is true.
        if (key == null) return false;
        ModificationStore.getInstance().clearContent(key);
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return actionNames;
    }
}
