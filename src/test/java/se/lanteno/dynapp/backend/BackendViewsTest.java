/*
 * Robolectric tests of the Backend submenu screens that fetch through the backend: an image from a
 * data object, a web page using the JavaScript bridge, and voice recording with upload. Data is
 * placed on the local BackendServer over its REST API first, then the screen is opened by tapping
 * through AppHost. Bridge answers are never returned directly: each call loads a javascript: URL
 * into the WebView, so the tests compare the shadow WebView's last loaded URL with the string
 * callback() builds. Recording tests hold the talk button down through holdToTalk and reach the
 * fragment's private recorder fields by reflection.
 */
package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.Headers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.BackendHost;
import se.lanteno.dynapp.imageloader.DataObjectLoader;
import se.lanteno.dynapp.imageloader.DataObjectUrl;
import se.lanteno.dynapp.mediaplayer.MediaPlayerService;
import se.lanteno.dynapp.view.VoiceRecordFragment;
import se.lanteno.dynapp.webbridge.JsBridge;

/** The Backend submenu's screens that use the backend: a data-object image, the web bridge, voice upload. */
@RunWith(RobolectricTestRunner.class)
public class BackendViewsTest extends BackendHost {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imageLoadsFromADataObject() throws Exception {
        // A 6 by 4 image is 3:2: 2 × 6 = 12 = 3 × 4, while any square placeholder fails 2w = 3h,
        // so the check passes only once the real object has replaced the placeholder.
        java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(6, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);
        putDataObject("backend-logo", "image/png", bytes.toByteArray());

        Activity screen = AppHost.tap(AppHost.tap(AppHost.start(), "Backend"), "Data object image");
        ImageView icon = (ImageView) screen.getWindow().getDecorView().findViewWithTag("icon");
        // The placeholder (backend-placeholder.png) is square; the data object is 3:2.
        awaitTrue(() -> icon.getDrawable() instanceof BitmapDrawable
                && 2 * icon.getDrawable().getIntrinsicWidth() == 3 * icon.getDrawable().getIntrinsicHeight());
        // Glide takes DataObjectUrls to the app's loader (DynappGlideModule, named in the manifest).
        assertTrue(Glide.get(app).getRegistry().getModelLoaders(new DataObjectUrl("http://127.0.0.1/", Headers.DEFAULT, null)).get(0) instanceof DataObjectLoader);
    }

    @Test
    public void webPageCallsTheBridge() throws Exception {
        putDataObject("backend-note", "application/json", "{\"text\":\"From the server\"}".getBytes(StandardCharsets.UTF_8));
        Activity root = AppHost.start();
        // The start's services (sync, theme) first, as their updates rebuild the screen.
        AppHost.runStartedServices();
        Activity screen = AppHost.tap(AppHost.tap(root, "Backend"), "Web bridge");
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        // The page is handed over through loadData as Base64, so it is decoded before checking
        // that it calls the bridge.
        String page = new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("DynappInterface.getDataObject("));
        // The bridge is the object the screen registered on the WebView under the name
        // DynappInterface.
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("DynappInterface");

        bridge.inject(web);
        assertTrue(loaded(web), loaded(web).startsWith("javascript:(function(){if(window.dynapp"));
        // The answer to canHandleAction comes back as a callback to the named function with true.
        bridge.canHandleAction("toast", "canToast");
        assertEquals("javascript:var callback = canToast;callback(true);", loaded(web));
        // The expected text is read from the server's default data directory; the string call gets
        // it quoted with JSONObject.quote, the Base64 call gets its UTF-8 bytes encoded.
        String item = new String(Files.readAllBytes(new File(BackendServer.DEFAULT_DATA, "config-backend-web.json").toPath()), StandardCharsets.UTF_8);
        bridge.getDataItemAsString("config-backend-web.json", "show", "showError");
        assertEquals(callback("show", item), loaded(web));
        bridge.getDataItemAsBase64("config-backend-web.json", "show", "showError");
        assertEquals(callback("show", Base64.getEncoder().encodeToString(item.getBytes(StandardCharsets.UTF_8))), loaded(web));
        // A data item that does not exist is reported to the error callback with a message naming
        // it.
        bridge.getDataItemAsString("backend-missing.json", "show", "showError");
        assertEquals(callback("showError", "data-item backend-missing.json not found"), loaded(web));

        bridge.getDataObject("backend-note", false, "show", "showError");
        // Data-object calls go through a started service, so it is run here and the result is
        // awaited rather than read at once.
        AppHost.runStartedServices();
        awaitTrue(() -> callback("show", "{\"text\":\"From the server\"}").equals(shadowOf(web).getLastLoadedUrl()));
        bridge.postDataObject("backend-reply", "{\"text\":\"From the page\"}", false, "show", "showError");
        AppHost.runStartedServices();
        // A successful post is answered with "{}", and the server must now hold the posted text
        // under that id.
        awaitTrue(() -> callback("show", "{}").equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("From the page", new JSONObject(server.dataObjects.get("backend-reply").text()).getString("text"));
        // Text that is not JSON goes to the error callback without any service being run.
        bridge.postDataObject("backend-reply", "not json", false, "show", "showError");
        assertTrue(loaded(web), loaded(web).startsWith("javascript:var callback = showError;"));

        bridge.handleAction("{\"action\":\"toast\",\"parameter\":\"Hello from the page\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
        bridge.presentLegacyWarning();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Binding to MediaPlayerService is answered with the player built here; the first status
        // call answers unknown, the second the service's own getStatus().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), player.onBind(null));
        bridge.getStatus("mediaplayer", "show");
        assertEquals(callback("show", "{\"status\":\"unknown\"}"), loaded(web));
        bridge.getStatus("mediaplayer", "show");
        assertEquals(callback("show", player.getStatus().toString()), loaded(web));
    }

    @Test
    public void recordedVoiceIsUploaded() throws Exception {
        VoiceRecordFragment recorder = holdToTalk();
        // The microphone's part: the recorder writes the file it was given.
        Files.write(((File) fieldOf(recorder, "outputFile")).toPath(), "recorded audio".getBytes(StandardCharsets.UTF_8));
        // Releasing the button stops the recording; idling 500 ms lets the steps queued after the
        // release run.
        findText(recorder.getView(), "Hold to talk").dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The entry's path is the one under /backend/voice/ that is not the audio file, which is
        // stored at that path plus "/audio.m4a".
        awaitTrue(() -> server.requests.keySet().stream().anyMatch(path -> path.startsWith("/backend/voice/") && !path.endsWith("/audio.m4a")));
        String entryPath = server.requests.keySet().stream().filter(path -> path.startsWith("/backend/voice/") && !path.endsWith("/audio.m4a")).findFirst().get();
        BackendServer.Stored audio = server.requests.get(entryPath + "/audio.m4a");
        assertEquals("audio/mp4", audio.contentType);
        assertEquals("recorded audio", audio.text());
        JSONObject entry = new JSONObject(server.requests.get(entryPath).text());
        assertEquals("Demo user", entry.getString("sender"));
        // The entry's size for the audio must be the file's length, 14 bytes for "recorded audio".
        assertEquals("recorded audio".length(), entry.getJSONObject("audio.m4a").getInt("size"));
        // The entry path is the entry's date with spaces turned into underscores.
        assertEquals(entryPath, "/backend/voice/" + entry.getString("date").replace(' ', '_'));
    }

    @Test
    public void leavingWhileTheButtonIsHeldReleasesTheRecorder() throws Exception {
        VoiceRecordFragment recorder = holdToTalk();
        MediaRecorder microphone = (MediaRecorder) fieldOf(recorder, "recorder");
        // While the button is held the microphone's recorder is recording.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(microphone).getState());

        // commitNow removes the fragment at once, so its teardown has run by the next line and
        // must have released the recorder.
        recorder.getParentFragmentManager().beginTransaction().remove(recorder).commitNow();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
    }

    /** Opens Record voice with the microphone allowed and holds its button down; the screen's recorder. */
    private VoiceRecordFragment holdToTalk() throws Exception {
        // Grants the microphone permission before the screen opens, then presses the talk button
        // and returns the VoiceRecordFragment found among the activity's fragments.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity screen = AppHost.tap(AppHost.tap(AppHost.start(), "Backend"), "Record voice");
        findText(screen.getWindow().getDecorView(), "Hold to talk")
                .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        return (VoiceRecordFragment) ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof VoiceRecordFragment).findFirst().get();
    }

    /**
     * Reads a private field of the fragment by reflection, for state the tests cannot reach
     * otherwise.
     */
    private static Object fieldOf(VoiceRecordFragment recorder, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = VoiceRecordFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(recorder);
    }

    /**
     * Drains the main looper first because the bridge posts its loadUrl calls there.
     */
    private static String loaded(WebView web) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Builds the URL a bridge callback loads; JSONObject.quote makes the value a string literal,
     * so callback("show", "{}") gives javascript:var callback = show;callback("{}");.
     */
    private static String callback(String name, String value) {
        return "javascript:var callback = " + name + ";callback(" + JSONObject.quote(value) + ");";
    }

    /**
     * Depth-first search in child order; returns the first view of the type, or null if none is
     * found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * contentEquals compares the label with the TextView's CharSequence text; depth-first,
     * returning null when no view matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same polling as in the request tests: drain the main looper, check, sleep 20 ms, up to ten
     * seconds.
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

    /** Stores a data object on the stand-in the way another client of the app's REST API would. */
    private void putDataObject(String id, String contentType, byte[] body) throws Exception {
        // PUTs the body to the data-objects path with basic authorization; any answer but 200
        // fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "/rest/groups/demo/apps/demo/data-objects/" + id).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
