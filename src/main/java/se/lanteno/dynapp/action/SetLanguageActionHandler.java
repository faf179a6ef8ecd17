/*
 * Switches the app language through LocalizationManager, passing the action parameter unchanged;
 * the action always reports success, whatever the manager does with the value.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.util.CollectionUtils;

public class SetLanguageActionHandler extends BaseActionHandler {

    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
            "set-language"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        LocalizationManager.getInstance().setLanguage(action.getParameter());
        return true;
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }
}
