package se.lanteno.dynapp.push;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.fcm.FCMMessagingService;

/**
 * Push through the app's own code: FCM's part (a new token, a message) is played by calling the
 * app's FCMMessagingService as FCM would; the backend stand-in receives the registration.
 * FcmDelegateProvider keeps its first delegate for the JVM, so each class that subclasses this
 * holds one test (each test class runs in its own JVM).
 */
public abstract class PushHost {

    protected BackendServer server;
    protected Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = AppHost.startBackend(new File(BackendServer.DEFAULT_DATA), password());
    }

    /** The password the backend stand-in accepts; the app sends "demo". */
    protected String password() {
        return "demo";
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    protected FCMMessagingService fcm() {
        return Robolectric.setupService(FCMMessagingService.class);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static RemoteMessage message(String text, String action, String parameter) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("1000000000@fcm.googleapis.com")
                .addData("id", "p1").addData("message", text);
        if (action != null) {
            builder.addData("action", action).addData("parameter", parameter);
        }
        return builder.build();
    }
}
