/*
 * Keeps one process-wide listener that prepares an app relaunch when a locale change is reported
 * under its own id. Construction registers the instance with ResourceLoader under a random id and
 * records version-android.json as an entry for that id; onLocaleChanged reacts only to that id.
 * reloadApp builds a launch intent that clears the task and carries the reload category, then
 * hands it to UpgradeChecker.checkForUpgrade.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.UUID;

public class ReloadListener implements LocaleListener
{
    private final String listenerId;
    private final Context appContext;
    private static ReloadListener instance;

    public static synchronized ReloadListener getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ReloadListener(context);
        }

        return instance;
    }

    private ReloadListener(Context context)
    {
        this.listenerId = UUID.randomUUID().toString();
        ResourceLoader.recordSyncFile(context, this, this.listenerId);
        ResourceLoader.recordSyncEntry(context, this.listenerId, "version-android.json");
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onLocaleChanged(String listenerId)
    {
        if (this.listenerId.equals(listenerId))
        {
            reloadApp();
        }
    }

    public void reloadApp()
    {
        // Only a DynappApplication exposes the current activity; with another application class,
        // or with no current activity, nothing happens.
        if (this.appContext instanceof DynappApplication)
        {
            final Activity context = ((DynappApplication) this.appContext).getCurrentActivity();
            if (context == null)
            {
                return;
            }
            final PackageManager packageManager = context.getPackageManager();
            final String packageName = context.getPackageName();
            final Intent intent = packageManager.getLaunchIntentForPackage(packageName);

            // Clear the activity stack
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // Mark the launch intent as a reload
            intent.addCategory("se.lanteno.dynapp.category.RELOAD");

            // Passed as unforced, so the prompt honours the reminder period; checkForUpgrade hands
            // the intent on only in its forced upgrade path.
            UpgradeChecker.checkForUpgrade(context, false, intent);
        }
    }
}
