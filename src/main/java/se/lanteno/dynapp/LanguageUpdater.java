/*
 * Routes locale changes through GroupChangeRegistry. sendLanguageUpdate broadcasts the
 * CHANGE_LANGUAGE_UPDATE change. applyLanguageUpdate registers a LocaleListener under a group and
 * stores that change name for it. clearLanguageUpdate unregisters the group again.
 */
package se.lanteno.dynapp;

import android.content.Context;

import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class LanguageUpdater {

    private static final String[] changeLanguageActions = {"CHANGE_LANGUAGE_UPDATE"};
    
    protected static void sendLanguageUpdate(Context context) {
        GroupChangeRegistry.broadcastChange(context, changeLanguageActions, null);
    }
    
    public static void applyLanguageUpdate(Context context, LocaleListener receiver, String group) {
        GroupChangeRegistry.register(context, receiver, group);
        GroupChangeRegistry.storeGroup(context, group, "CHANGE_LANGUAGE_UPDATE");
    }
    
    public static void clearLanguageUpdate(Context context, String group){
        GroupChangeRegistry.unregister(context, group);
    }
}
