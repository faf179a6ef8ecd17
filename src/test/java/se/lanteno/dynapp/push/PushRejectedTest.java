package se.lanteno.dynapp.push;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.fcm.FcmRegistration;

@RunWith(RobolectricTestRunner.class)
public class PushRejectedTest extends PushHost {

    @Override
    protected String password() {
        return "changed";
    }

    @Test
    public void aRejectedRegistrationClearsTheRegisteredFlag() throws Exception {
        Activity device = AppHost.tap(AppHost.start(), "Device");
        fcm().onNewToken("token-3");
        // Waiting on a count of PUTs in the log rather than on pushRegistrations: the token causes
        // the first PUT and the menu item the second, and a refused PUT never lands in the map.
        await(() -> puts() == 1);

        AppHost.tap(device, "Register push");
        await(() -> puts() == 2);
        await(() -> !FcmRegistration.isRegistered(context));
        assertTrue(server.pushRegistrations.isEmpty());
    }

    private long puts() {
        return server.log.stream().filter(l -> l.startsWith("PUT ") && l.contains("/push-registrations/")).count();
    }
}
