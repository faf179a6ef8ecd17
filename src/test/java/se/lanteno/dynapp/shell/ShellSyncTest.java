package se.lanteno.dynapp.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.AssetBootstrap;
import se.lanteno.dynapp.ForceSyncActivity;

/** The forced sync that mends unreadable app data, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShellSyncTest {

    private BackendServer server;

    /** Serves a copy of the app's data from the given folder, waiting while another run holds the port. */
    static BackendServer serve(File data) throws Exception {
        for (File file : new File(BackendServer.DEFAULT_DATA).listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        return AppHost.startBackend(data, "demo");
    }

    @Before
    public void startServer() throws Exception {
        server = serve(Files.createTempDirectory("shell-data").toFile());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void brokenRootFileIsMendedByAForcedSyncAndTheAppRestarts() throws Exception {
        AppHost.start();
        File root = new File(AssetBootstrap.getDataDir(RuntimeEnvironment.getApplication()), "root.json");
        Files.write(root.toPath(), "{\"action\": \"view-menu\", \"title\": \"Forged\"}".getBytes(StandardCharsets.UTF_8));

        Activity launcher = AppHost.launch();
        Activity sync = AppHost.follow(launcher, 30000);
        assertEquals(ForceSyncActivity.class, sync.getClass());
        assertTrue(AppHost.visibleTexts(sync).contains("Updating content…"));

        AppHost.runStartedServices();
        Activity restarted = AppHost.follow(sync, 5000);
        Activity menu = AppHost.follow(restarted, 30000);

        assertTrue(sync.isFinishing());
        assertTrue(AppHost.visibleTexts(menu).toString(), AppHost.visibleTexts(menu).contains("About"));
    }
}
