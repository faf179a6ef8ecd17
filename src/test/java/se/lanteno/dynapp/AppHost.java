package se.lanteno.dynapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the host's part for the app under Robolectric, the way a device would: it starts the
 * launcher activity and then each activity the app asks for, until one that is not the launcher
 * shows. The app's own classes do the rest.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the app from its launcher and returns the activity that shows its first screen. */
    public static Activity start() throws InterruptedException {
        return follow(launch(), 30000);
    }

    /** Starts the launcher activity the manifest names, as the device does, and returns it. */
    public static Activity launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The device creates the manifest's providers as the app's process starts; Robolectric
        // creates one only when it is queried, and FirebaseInitProvider (which sets up FirebaseApp)
        // never is.
        Robolectric.buildContentProvider(com.google.firebase.provider.FirebaseInitProvider.class)
                .create(context.getPackageManager().resolveContentProvider(context.getPackageName() + ".firebaseinitprovider", 0));
        return show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Runs the main looper until the app starts another activity, then shows that one. */
    public static Activity follow(Activity from, long timeoutMillis) throws InterruptedException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next == null) {
                next = application.getNextStartedActivity();
            }
            if (next != null) {
                return show(next);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No activity started from " + from);
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the view that shows the given text, as a person would: a row of a list is clicked
     * through its list, anything else through its nearest clickable ancestor. Returns the activity
     * the tap starts, or the same activity when it starts none.
     */
    public static Activity tap(Activity activity, String text) throws InterruptedException {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" in " + visibleTexts(activity));
        }
        View child = view;
        for (View parent = view; parent != null; child = parent, parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                break;
            }
            if (parent.isClickable()) {
                parent.performClick();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        lastStarted = next;
        return next != null && next.getComponent() != null ? show(next) : activity;
    }

    /** The intent the last {@link #tap} started (with or without a component), or null. */
    public static Intent lastStarted;

    /** Scrolls the window's first list until a row shows the text; true when it shows. */
    public static boolean scrollTo(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        android.widget.AbsListView list = findList(root);
        for (int i = 0; list != null && find(root, text) == null && i < list.getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return find(root, text) != null;
    }

    private static android.widget.AbsListView findList(View view) {
        if (view instanceof android.widget.AbsListView) {
            return (android.widget.AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.AbsListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the services the app has asked to start, as the device would, until none is left: an
     * IntentService handles its intent on this thread, any other service gets its start command.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            android.app.Service service = Robolectric.buildService(type, intent).create().get();
            if (service instanceof android.app.IntentService) {
                java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Taps the text, then waits (up to 3 s) for the screen it opens to show the expected text, as
     * content loaded in the background arrives. Returns the screen's visible texts.
     */
    public static List<String> tapAndWaitFor(Activity activity, String text, String expected) throws InterruptedException {
        return waitFor(tap(activity, text), expected);
    }

    /**
     * Waits (up to 3 s) for the screen to show the expected text, as content loaded in the
     * background arrives. Returns the screen's visible texts.
     */
    public static List<String> waitFor(Activity screen, String expected) throws InterruptedException {
        List<String> texts = visibleTexts(screen);
        for (int i = 0; i < 60 && !texts.contains(expected); i++) {
            Thread.sleep(50);
            // lets the frame clock run too, so lists lay out the rows that arrived
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            texts = visibleTexts(screen);
        }
        return texts;
    }

    /**
     * The texts a person sees on the activity's window, in layout order: those of the visible
     * views that are drawn with a size and a colour, inside ancestors with a size.
     */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a person sees in a view tree (a dialog's window, say), in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // text in a transparent colour (a theme colour that is missing) is not seen either
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && android.graphics.Color.alpha(((TextView) view).getCurrentTextColor()) > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the backend stand-in on the app's port with the given data and password (the app
     * sends "demo"), waiting while another test run holds the port.
     */
    public static BackendServer startBackend(File data, String password) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new BackendServer(8089, data, new File(BackendServer.DEFAULT_KEY), "demo", password).start();
            } catch (java.net.BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
