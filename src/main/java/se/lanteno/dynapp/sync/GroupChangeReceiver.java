package se.lanteno.dynapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.LocaleListener;

/**
 * A helper class to {@link GroupChangeRegistry}, keeps track of one registration
 * to a group of resources.
 *
 */
public final class GroupChangeReceiver extends BroadcastReceiver {
    /**
     * One observer registration. On each change broadcast it reads the resources of its group from
     * preferences.
     */
    private final LocaleListener listener;

    private final String groupName;
    private static final String TAG = GroupChangeReceiver.class.getName();

    /**
     * Constructor, sets fields.
     *
     * @param listener notified on change of a resource in the group.
     * @param groupName identifying the group.
     */
    public GroupChangeReceiver(LocaleListener listener, String groupName) {
        this.listener = listener;
        this.groupName = groupName;
    }

    /**
     * Listener exceptions are caught so they do not reach the broadcast dispatch.
     */
    private void notifyChanged() {
        try {
            this.listener.onLocaleChanged(this.groupName);
        }
        // Listener failures are logged, not passed on to the broadcaster.
        catch (Exception e) {
            Log.w(TAG, "Failure occurred when onGroupChanged was called.", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read on every broadcast, so resources stored after register take effect without
        // registering again. A group with nothing stored gives an empty set and never notifies.
        Set<String> registeredResources = GroupChangeRegistry.parseResources(
                GroupChangeRegistry.getPreferences(context).getString(this.groupName, null));

        // First check if any updated resources match any resources in the group
        String[] updatedResources = intent.getStringArrayExtra("changed");
        // Changed names are checked before removed ones. The listener is notified at most once per
        // broadcast.
        if (updatedResources != null) {
            for (int i = 0; i < updatedResources.length; i++) {
                if (registeredResources.contains(updatedResources[i])) {
                    notifyChanged();
                    return;
                }
            }
        }

        // Then check if any removed resources match any resources in the group
        String[] removedResources = intent.getStringArrayExtra("removed");
        if (removedResources != null) {
            for (int i = 0; i < removedResources.length; i++) {
                if (registeredResources.contains(removedResources[i])) {
                    notifyChanged();
                    return;
                }
            }
        }
    }
}
