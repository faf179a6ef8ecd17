package se.lanteno.dynapp.push;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.DynappConfig;

@RunWith(RobolectricTestRunner.class)
public class PushMenuTest extends PushHost {

    @Test
    public void registerAndUnregisterFromTheDeviceMenu() throws Exception {
        Activity device = AppHost.tap(AppHost.start(), "Device");
        fcm().onNewToken("token-2");
        String id = DynappConfig.load(context).getInstallationId();
        await(() -> server.pushRegistrations.containsKey(id));
        // Without clearing, the entry left by the token registration would satisfy the next wait
        // at once.
        server.pushRegistrations.clear();

        AppHost.tap(device, "Register push");
        await(() -> server.pushRegistrations.containsKey(id));

        AppHost.tap(device, "Unregister push");
        await(() -> !server.pushRegistrations.containsKey(id));
        // The unregistration must be a DELETE on this installation's path in the server's request
        // log, which is printed on failure.
        assertTrue(server.log.toString(), server.log.stream().anyMatch(l -> l.startsWith("DELETE ") && l.contains("/push-registrations/" + id)));
    }
}
