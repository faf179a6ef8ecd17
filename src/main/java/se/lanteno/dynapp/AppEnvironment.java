package se.lanteno.dynapp;

import android.app.Activity;

import se.lanteno.dynapp.connectivity.ConnectivityReceiver;
import se.lanteno.dynapp.environment.DeviceTimeProvider;
import se.lanteno.dynapp.environment.EnvironmentRegistry;
import se.lanteno.dynapp.environment.LocaleProvider;
import se.lanteno.dynapp.notification.NotificationChannels;

/**
 * Sets up the app environment at launch: the environment value sources bindings read
 * (env_device_time, env_locale_*) and the persisted top window inset.
 */
public final class AppEnvironment {

    private AppEnvironment() {
    }

    public static void init(Activity activity) {
        EnvironmentRegistry.getInstance().register(new DeviceTimeProvider());
        EnvironmentRegistry.getInstance().register(new LocaleProvider());
        WindowInsets.loadTopInset(activity);
        // env_device_internet_available, the notification channels and the upgrade check on a
        // synced version-android.json.
        ConnectivityReceiver.register(activity);
        NotificationChannels.createChannels(activity);
        ReloadListener.getInstance(activity);
    }
}
