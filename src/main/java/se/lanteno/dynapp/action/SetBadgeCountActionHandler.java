/*
 * Sets the launcher icon badge to the integer given as the action parameter, using BadgeUpdater.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import launcher.badge.api.BadgeUpdater;
import launcher.badge.api.UnsupportedLauncherException;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.CollectionUtils;

public class SetBadgeCountActionHandler extends BaseActionHandler {

    private static final String TAG = SetBadgeCountActionHandler.class.getSimpleName();

    private static final Set<String> ACTION_NAMES = CollectionUtils.setOf(
            "set-badge-count"
    );

    @Override
    protected boolean handleAction(Context context, Action action) {
        try {
            // A parameter such as "5" sets the badge to 5; a non-numeric or null parameter goes to
            // the NumberFormatException branch and fails the action.
            int count = Integer.parseInt(action.getParameter());
            BadgeUpdater.update(context, count);
            return true;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not resolve badge count value from parameter: " + action.getParameter());
            return false;
        } catch (UnsupportedLauncherException e) {
            Log.d(TAG, "Launcher is not supported.");
            return true;
        }
    }

    @Override
    public Set<String> getActionNames() {
        return ACTION_NAMES;
    }
}
