package se.lanteno.dynapp.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.event.EventBus2;

/** Own class (own JVM): the receiver is registered once per process. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Test
    public void losingTheNetworkIsPublished() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.start();

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("false", Environment.getInstance().get("env_device_internet_available"));
        assertEquals("false", EventBus2.Companion.getLastEvent(app, "event:device/internet/connected").getValue());
    }
}
