package se.lanteno.dynapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.DynappConfig;
import se.lanteno.dynapp.Environment;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends PushHost {

    @Test
    public void startAndNewTokenRegisterWithTheBackend() throws Exception {
        AppHost.start();
        // FirebaseApp comes from the app's own start, with the options in its resources.
        assertEquals(context.getString(se.lanteno.dynapp.R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());
        fcm().onNewToken("token-1");

        String id = DynappConfig.load(context).getInstallationId();
        await(() -> server.pushRegistrations.containsKey(id));
        // The stored registration is the request body as text; it must carry the token as its
        // regId, and the body is printed on failure.
        assertTrue(server.pushRegistrations.get(id), server.pushRegistrations.get(id).contains("\"regId\":\"token-1\""));
        assertEquals("token-1", Environment.getInstance().get("env_vendor_pushid"));
    }
}
