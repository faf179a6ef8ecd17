package se.lanteno.dynapp.shell;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;

/** The periodic sync of a shown screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicSyncTest {

    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void shownScreenSyncsPeriodicallyAndAPausedOneDoesNot() throws Exception {
        File data = Files.createTempDirectory("periodic-data").toFile();
        server = ShellSyncTest.serve(data);
        Activity content = AppHost.tap(AppHost.start(), "Content");
        AppHost.runStartedServices();
        Activity file = AppHost.tap(content, "C file");
        Files.write(new File(data, "content-list.json").toPath(),
                "[{\"id\":\"e\",\"title\":\"Elderberry\"}]".getBytes(StandardCharsets.UTF_8));

        // paused, with the last check older than the interval (60 s): no sync is asked for
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(file);
        RuntimeEnvironment.getApplication().getSharedPreferences("dynapp.checknow.last", Context.MODE_PRIVATE)
                .edit().putLong("dynapp.checknow.last", System.currentTimeMillis() - 61000).commit();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // resumed: the overdue sync comes at once and brings the changed file to the screen
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(file);
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppHost.runStartedServices();
        List<String> texts = AppHost.waitFor(file, "Elderberry");
        assertTrue(texts.toString(), texts.contains("Elderberry"));
    }
}
