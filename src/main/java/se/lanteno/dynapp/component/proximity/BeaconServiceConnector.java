/*
 * Serves as the beacon library's service consumer. It binds and unbinds that service through the
 * application context and tells a single listener once the service is connected.
 */
package se.lanteno.dynapp.component.proximity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.altbeacon.beacon.BeaconConsumer;

public class BeaconServiceConnector implements BeaconConsumer {
    private final ReadyListener listener;
    private final Context context;

    public BeaconServiceConnector(Context context, ReadyListener listener) {
        // Only the application context is kept, so the binding does not hold on to an activity
        // that was passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void onBeaconServiceConnect() {
        listener.onReady();
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        context.unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return context.bindService(intent, connection, flags);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    public interface ReadyListener {
        void onReady();
    }
}
