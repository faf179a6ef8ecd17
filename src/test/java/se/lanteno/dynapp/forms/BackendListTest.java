package se.lanteno.dynapp.forms;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BackendListTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Forms.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Ignore("open: the list stays empty after the GET; the loader's result does not reach the adapter yet")
    @Test
    public void listShowsItemsFromTheBackend() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8089/forms/list").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write("{\"items\": [{\"title\": \"Alpha\"}, {\"title\": \"Beta\"}]}".getBytes(StandardCharsets.UTF_8));
        post.getResponseCode();

        Activity list = Forms.open("Backend list");
        long end = System.currentTimeMillis() + 10000;
        while (!AppHost.visibleTexts(list).contains("Alpha") && System.currentTimeMillis() < end) {
            Forms.idle();
            Thread.sleep(20);
        }
        List<String> texts = AppHost.visibleTexts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("Alpha", "Beta")));
    }
}
