/*
 * Extends the launcher with push token refresh. If push cannot be enabled, onCreate returns early
 * and nothing else here runs. If root.json is already local, the token is refreshed at once.
 * Otherwise the activity records itself to be told when root.json syncs, under a per-instance id
 * that onDestroy removes. The token is also refreshed on each locale change.
 */
package se.lanteno.dynapp;

import android.os.Bundle;

import java.util.UUID;

import se.lanteno.dynapp.environment.ArAvailabilityProvider;
import se.lanteno.dynapp.environment.EnvironmentRegistry;
import se.lanteno.dynapp.environment.VendorPushIdProvider;
import se.lanteno.dynapp.fcm.FcmRegistration;
import se.lanteno.dynapp.fcm.PushRegistration;

/**
 * LauncherActivity with push support.
 */
public class GMSLauncherActivity extends LauncherActivity implements LocaleListener
{
    /**
     * Random per activity instance, so sync registrations from separate instances do not clash.
     */
    private final String instanceId = UUID.randomUUID().toString();

    @Override
    public void onLocaleChanged(String locale)
    {
        refreshPushToken();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!FcmRegistration.enablePush(this))
        {
            // The environment providers below are registered only when push was enabled.
            return;
        }
        // If root.json already exists, refresh the push token now; otherwise wait for it to be synced.
        ResourceLoader resourceLoader = new ResourceLoader(this);
        if (resourceLoader.existsLocally("root.json"))
        {
            refreshPushToken();
        } else
        {
            // Registers this activity for sync callbacks and names root.json as the file it waits
            // for.
            ResourceLoader.recordSyncFile(this, this, instanceId);
            ResourceLoader.recordSyncEntry(this, instanceId, "root.json");
        }
        EnvironmentRegistry.getInstance().register(new VendorPushIdProvider(this));
        EnvironmentRegistry.getInstance().register(new ArAvailabilityProvider(this));
    }

    @Override
    protected void onDestroy()
    {
        // Removes this instance's sync entry so no callback reaches a destroyed activity.
        ResourceLoader.removeSyncEntry(this, instanceId);
        super.onDestroy();
    }

    private void refreshPushToken()
    {
        if (FcmRegistration.isPushEnabled(getApplicationContext()))
        {
            PushRegistration.registerWithFcmToken(getApplicationContext());
        }
    }
}
