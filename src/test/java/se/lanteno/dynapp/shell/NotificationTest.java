package se.lanteno.dynapp.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;

/** Own class (own JVM): the app keeps its data cache and manifest in process-wide singletons. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** Starts the app and runs the sync it asks for. */
    private static void startAndSync() throws Exception {
        AppHost.start();
        AppHost.runStartedServices();
    }

    private static long shown(String message) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count();
    }

    @Test
    public void notificationShowsOncePerVersionOfItsFile() throws Exception {
        File data = Files.createTempDirectory("shell-data").toFile();
        BackendServer server = ShellSyncTest.serve(data);
        try {
            // The bundled manifest gives the file its entry before the first sync, which finds
            // the same file on the server: the message shows once across start and sync.
            startAndSync();
            assertEquals(1, shown("Welcome to the Dynapp demo"));

            startAndSync();
            assertEquals(1, shown("Welcome to the Dynapp demo"));

            Files.write(new File(data, "dynapp-notification.json").toPath(),
                    "{\"message\": \"Service window tonight\"}".getBytes(StandardCharsets.UTF_8));
            startAndSync();
            assertEquals(1, shown("Service window tonight"));
        } finally {
            server.stop();
        }
    }
}
