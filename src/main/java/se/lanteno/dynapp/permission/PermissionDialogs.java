/*
 * Shows a localized dialog after a runtime permission is denied, offering to open this app's page
 * in the system settings. A single lazily created instance holds a map from permission name to
 * string id. showDialog reads the title, message and button labels through LocalizationManager
 * each time it runs, so they follow the current localization. Only camera, fine location and audio
 * recording have messages; any other permission gets a null message.
 */
package se.lanteno.dynapp.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.StringIds;

public class PermissionDialogs
{

    private static PermissionDialogs instance;

    /**
     * Filled once in the private constructor; it is never changed after that.
     */
    private final Map<String, Integer> permissionMessages = new HashMap<>();

    private PermissionDialogs()
    {
        permissionMessages.put(Manifest.permission.CAMERA, StringIds.permission_camera);
        permissionMessages.put(Manifest.permission.ACCESS_FINE_LOCATION, StringIds.permission_location);
        permissionMessages.put(Manifest.permission.RECORD_AUDIO, StringIds.permission_record_audio);
    }

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized PermissionDialogs getInstance()
    {
        if (instance == null)
            instance = new PermissionDialogs();
        return instance;
    }

    /**
     * Returns null for any permission not in the map.
     */
    private String messageFor(String permission)
    {
        if (permissionMessages.containsKey(permission))
        {
            return LocalizationManager.getInstance().getString(permissionMessages.get(permission).intValue());
        }
        return null;
    }

    private String dialogTitle()
    {
        return LocalizationManager.getInstance().getString(StringIds.permission_title);
    }

    public void showDialog(final Context context, String permission)
    {
        // The context must be able to show a window, such as an activity, for the builder's show
        // call to succeed.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set alert title
        builder.setTitle(dialogTitle());

        // Set message
        builder.setMessage(messageFor(permission));

        // Set positive button
        builder.setPositiveButton(LocalizationManager.getInstance().getString(StringIds.open_settings),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Targets the details page of the calling app's own package, where the
                        // user can grant the permission by hand.
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // NEW_TASK lets startActivity work even when the context is not an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });

        // Set negative button
        builder.setNegativeButton(LocalizationManager.getInstance().getString(StringIds.cancel),
                new DialogInterface.OnClickListener()
                {
                    // Tapping cancel only dismisses the dialog; no further action is taken.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // do nothing
                    }
                });

        // Show dialog
        builder.show();
    }

}
