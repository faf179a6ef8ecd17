/*
 * Robolectric tests of backend requests made from the Backend submenu or straight through
 * BackendRegistry, run against the local BackendServer that BackendHost provides as server.
 * Requests finish off the main thread, so each test polls until the request's status topic,
 * event:backend/<requestid>/status, reaches the value it expects, and then reads the matching
 * response topic or server.requests, which holds what reached each path. The cache tests rely on
 * the order of calls: a first request comes from the network, a repeat is answered from the cache,
 * and forgetting or a server failure changes which answer follows.
 */
package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.BackendHost;
import se.lanteno.dynapp.ScreenMode;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.view.auth.RequestSettings;

/** The Backend submenu's requests against the stand-in, and the faults they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestTest extends BackendHost {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void saveNotePostsJsonAndToastsTheAnswer() throws Exception {
        Activity menu = AppHost.tap(AppHost.start(), "Backend");
        AppHost.tap(menu, "Save note");

        // The toast comes only after the answer arrives, so waiting on it also waits for the
        // request.
        awaitTrue(() -> "Hello backend".equals(ShadowToast.getTextOfLatestToast()));
        // server.requests is keyed by request path and holds the body and content type the app
        // sent.
        BackendServer.Stored sent = server.requests.get("/backend/notes");
        assertEquals("application/json", sent.contentType);
        assertEquals("Hello backend", new JSONObject(sent.text()).getString("text"));
    }

    @Test
    public void findNotesIsCachedUntilForgotten() throws Exception {
        // Seeds the server first so the find request has a note to return.
        post("/backend/notes", "{\"text\":\"Found\"}");
        Activity menu = AppHost.tap(AppHost.start(), "Backend");

        AppHost.tap(menu, "Find notes");
        awaitStatus("notes", "success");
        assertEquals("Found", new JSONObject(last("event:backend/notes/response")).getJSONObject("body").getString("text"));

        AppHost.tap(menu, "Find notes");
        // The second identical find is answered from the cache, so its status is "cache" rather
        // than "success".
        awaitStatus("notes", "cache");

        // After the cached answer is forgotten, the next find must go back to the network.
        AppHost.tap(menu, "Forget found notes");
        AppHost.tap(menu, "Find notes");
        awaitStatus("notes", "success");
    }

    @Test
    public void uploadFileSendsMultipart() throws Exception {
        // The upload item sends this file; the multipart body must carry both its contents and the
        // "Report" text.
        Files.write(new File("/tmp/dynapp-backend-upload.txt").toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        Activity menu = AppHost.tap(AppHost.start(), "Backend");

        AppHost.tap(menu, "Upload file");
        awaitStatus("upload", "success");
        BackendServer.Stored sent = server.requests.get("/backend/uploads");
        assertTrue(sent.contentType, sent.contentType.startsWith("multipart/form-data"));
        assertTrue(sent.text(), sent.text().contains("file body") && sent.text().contains("Report"));
    }

    @Test
    public void latestNotesArePreloadedAtStart() throws Exception {
        post("/backend/notes", "{\"text\":\"Preloaded\"}");
        Activity menu = AppHost.tap(AppHost.start(), "Backend");
        File cache = new File(app.getCacheDir(), "dynappCache");
        // Waits until the app's dynappCache directory has an entry, showing the start-up preload
        // was written before the item is tapped.
        awaitTrue(() -> cache.list() != null && cache.list().length > 0);

        AppHost.tap(menu, "Latest notes");
        awaitStatus("latest", "cache");
        assertTrue(last("event:backend/latest/response").contains("Preloaded"));
    }

    @Test
    public void errorStatusPostsTheErrorStatus() throws Exception {
        // Nothing was ever posted to this path, so the server answers 404 and the status ends as
        // "error".
        send(new JSONObject().put("path", "/never-posted").put("method", "get").put("requestid", "missing"));

        awaitStatus("missing", "error");
        assertEquals(404, new JSONObject(last("event:backend/missing/response")).getInt("statuscode"));
    }

    @Test
    public void staleAnswerIsServedWhenTheServerFails() throws Exception {
        post("/backend/stale", "{\"text\":\"Kept\"}");
        // max-age 0 makes the stored answer stale at once, while stale-if-error 600 lets it be
        // served for 600 seconds when a request fails.
        JSONObject config = new JSONObject("{\"path\":\"/stale\",\"method\":\"get\",\"requestid\":\"stale\","
                + "\"cache\":{\"max-age\":0,\"stale-if-error\":600}}");
        send(config);
        awaitStatus("stale", "success");
        // With the server stopped, the second send fails and must fall back to the stale cached
        // answer.
        server.stop();

        send(config);
        awaitStatus("stale", "cache");
        assertTrue(last("event:backend/stale/response").contains("Kept"));
    }

    @Test
    public void silentBackendTimesOutAs408() throws Exception {
        // Port 0 binds a free port; nothing on it ever accepts or answers, so the request can only
        // end by timing out.
        try (ServerSocket silent = new ServerSocket(0)) {
            RequestSettings settings = new RequestSettings("{\"url\":\"http://127.0.0.1:" + silent.getLocalPort() + "\",\"timeout\":1}", null);
            BackendRegistry.getInstance(app).startRequest(app, settings, new JSONObject().put("requestid", "slow"), "/slow", null, ScreenMode.MASTER);
            // Waits for "active" first so the timeout is already scheduled before the clock moves.
            awaitStatus("slow", "active");

            // Advancing the main looper's clock by one second, the configured timeout, makes the
            // request fail with 408.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("error", last("event:backend/slow/status"));
            assertEquals(408, new JSONObject(last("event:backend/slow/response")).getInt("statuscode"));
        }
    }

    @Test
    public void unauthorizedWithNoActivityPostsTheErrorStatusOnce() throws Exception {
        // handlesauth asks the app to deal with a 401 itself, but the request starts from the
        // application context, not an activity.
        RequestSettings settings = new RequestSettings("{\"url\":\"http://127.0.0.1:" + server.getPort() + "\",\"handlesauth\":true,\"realm\":\"forms\"}", null);
        java.util.List<String> statuses = new java.util.ArrayList<>();
        // Subscribed before the request starts, so every status is recorded; exactly "active" then
        // "error" shows the error was posted only once.
        EventBus2.Companion.subscribe(app, event -> statuses.add(event.getValue()), "event:backend/locked/status");
        BackendRegistry.getInstance(app).startRequest(app, settings, new JSONObject().put("requestid", "locked"), "/secure/notes", null, ScreenMode.MASTER);

        awaitStatus("locked", "error");
        assertEquals(401, new JSONObject(last("event:backend/locked/response")).getInt("statuscode"));
        assertEquals(java.util.List.of("active", "error"), statuses);
    }

    private void send(JSONObject config) {
        BackendRegistry.getInstance(app).sendBackendRequest(app, config, null, ScreenMode.MASTER);
    }

    /**
     * Returns null when the topic has no event yet, so awaitStatus keeps polling instead of
     * throwing.
     */
    private String last(String topic) {
        Event event = EventBus2.Companion.getLastEvent(app, topic);
        return event != null ? event.getValue() : null;
    }

    private void awaitStatus(String requestId, String status) throws InterruptedException {
        awaitTrue(() -> status.equals(last("event:backend/" + requestId + "/status")));
    }

    /**
     * Each pass drains the main looper so results posted from worker threads are delivered, then
     * checks; gives up after ten seconds of wall time.
     */
    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Condition not met in time");
    }

    /** Puts a body on the stand-in the way another client would. */
    private void post(String path, String json) throws Exception {
        // Strips "/dynapp-server" from the base URL so the path lands at the server's root, as the
        // app's backend requests do; any answer but 200 fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl().replace("/dynapp-server", "") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
