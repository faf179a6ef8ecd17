package se.lanteno.dynapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.AssetBootstrap;

/** Data sync, the document store feed and statistics against the backend stand-in, from the Content submenu. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

    private static final String LIST = "content-list.json";
    private BackendServer server;
    private File data;

    @Before
    public void startServer() throws Exception {
        data = Files.createTempDirectory("content-data").toFile();
        for (File file : new File(BackendServer.DEFAULT_DATA).listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        server = AppHost.startBackend(data, "demo");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static List<String> open(Activity menu, String title, String text) throws Exception {
        return AppHost.tapAndWaitFor(menu, title, text);
    }

    private long fetches(String name) {
        return server.log.stream().filter(line -> line.startsWith("GET ") && line.contains("/data/" + name + " ")).count();
    }

    @Test
    public void syncShowsServerChangesAndUploadsStatistics() throws Exception {
        Files.write(new File(data, LIST).toPath(),
                "[{\"id\":\"d\",\"title\":\"Damson\"},{\"id\":\"a\",\"title\":\"Apple\"}]".getBytes(StandardCharsets.UTF_8));
        server.categories.put(LIST, "3");
        server.addFeedEntry("/dynapp-server/feeds/contentnews", "{\"operation\":\"UPDATE\",\"parameters\":{\"identifier\":\"n1\","
                + "\"object\":{\"doc_type\":\"articles\",\"doc_lastmodified\":\"2026-12-16\",\"title\":\"Hello store\"}}}");

        Activity content = AppHost.tap(AppHost.start(), "Content");
        AppHost.runStartedServices();

        List<String> file = open(content, "C file", "Damson");
        assertTrue(file.toString(), file.contains("Damson"));
        assertEquals("a bulk item is fetched once", 1, fetches(LIST));
        List<String> store = open(content, "C store", "Hello store");
        assertTrue(store.toString(), store.contains("Hello store"));
        List<String> stores = open(content, "C stores", "Content news");
        assertTrue(stores.toString(), stores.contains("Content news"));

        AppHost.tap(content, "C sync");
        AppHost.runStartedServices();
        assertEquals("nothing changed: 304, no new fetch", 1, fetches(LIST));
        assertTrue(server.statistics.toString(), server.statistics.stream().anyMatch(batch -> batch.contains("content-file-opened")));
    }

    @Test
    public void itemsOfAnEarlierBatchAreNotFetchedAgain() throws Exception {
        Files.write(new File(data, "extra-transaction.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "extra-bulk.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        server.categories.put("extra-transaction.json", "2");
        server.categories.put("extra-bulk.json", "3");

        AppHost.tap(AppHost.start(), "Content");
        AppHost.runStartedServices();
        assertEquals("a transaction item is fetched once, though a bulk batch follows", 1, fetches("extra-transaction.json"));
        assertEquals(1, fetches("extra-bulk.json"));
    }

    @Test
    public void badlySignedFileIsRefusedAndSyncedAgain() throws Exception {
        Activity content = AppHost.tap(AppHost.start(), "Content");
        AppHost.runStartedServices();
        File local = new File(AssetBootstrap.getDataDir(RuntimeEnvironment.getApplication()), LIST);
        Files.write(local.toPath(), "[{\"id\":\"x\",\"title\":\"Forged\"}]".getBytes(StandardCharsets.UTF_8));

        List<String> refused = open(content, "C file", "Forged");
        assertFalse(refused.toString(), refused.contains("Forged"));

        AppHost.runStartedServices();
        List<String> restored = open(content, "C file", "Apple");
        assertTrue(restored.toString(), restored.contains("Apple"));
    }
}
