package se.lanteno.dynapp.forms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import backend.BackendServer;
import se.lanteno.dynapp.AppHost;

/** What the form tests share: the backend stand-in, opening a form item, typing into a field. */
final class Forms {

    private Forms() {
    }

    /** Starts the app, opens Forms and then the named item. */
    static Activity open(String item) throws Exception {
        Activity menu = AppHost.tap(AppHost.start(), "Forms");
        return AppHost.tap(menu, item);
    }

    /** The form field view that holds the field with the given key. */
    static View field(Activity activity, String key) {
        View view = activity.getWindow().getDecorView().findViewWithTag(key);
        if (view == null) {
            throw new AssertionError("No field " + key + " in " + AppHost.visibleTexts(activity));
        }
        return view;
    }

    static void type(Activity activity, String key, String text) {
        EditText edit = first(field(activity, key), EditText.class);
        edit.setText(text);
        idle();
    }

    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the dialog shown last. */
    static java.util.List<String> dialogTexts() {
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("No dialog");
        }
        return AppHost.visibleTexts(dialog.getWindow().getDecorView());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a JSON body at a path of the stand-in (its GET answers it), with the app's login header when given. */
    static void put(String path, String json, String login) throws java.io.IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8089" + path).openConnection(java.net.Proxy.NO_PROXY);
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (login != null) {
            connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(login.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("PUT " + path + ": " + connection.getResponseCode());
        }
    }

    /** Runs the started services and the frame clock until the activity shows the text (up to 10 s); its texts then. */
    static java.util.List<String> waitFor(Activity activity, String text) throws Exception {
        java.util.List<String> texts = AppHost.visibleTexts(activity);
        for (long end = System.currentTimeMillis() + 10000; !texts.contains(text) && System.currentTimeMillis() < end; texts = AppHost.visibleTexts(activity)) {
            AppHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return texts;
    }

    /** Runs the frame clock until the activity no longer shows the text (up to 10 s); its texts then. */
    static java.util.List<String> waitWithout(Activity activity, String text) throws Exception {
        java.util.List<String> texts = AppHost.visibleTexts(activity);
        for (long end = System.currentTimeMillis() + 10000; texts.contains(text) && System.currentTimeMillis() < end; texts = AppHost.visibleTexts(activity)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return texts;
    }

    /** Runs the started services until the dialog shown last shows the text (up to 10 s); that dialog. */
    static android.app.Dialog awaitDialog(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppHost.runStartedServices();
            idle();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialogTexts().contains(text)) {
                return dialog;
            }
        }
        throw new AssertionError("No dialog showing " + text);
    }

    /** Runs the started services until a toast shows (up to 10 s); its text. */
    static String awaitToast() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; org.robolectric.shadows.ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppHost.runStartedServices();
            idle();
        }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the stand-in to receive a request at the path. */
    static BackendServer.Stored await(BackendServer server, String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            BackendServer.Stored stored = server.requests.get(path);
            if (stored != null) {
                return stored;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No request at " + path + ": " + server.log);
    }
}
