/*
 * Robolectric tests for the shell around the screens. They cover theming and language switching,
 * deep links, the drawer, and the splash with its notification. They also cover child-screen
 * transitions and results, a toggle cell's spring, the keyboard and window insets, shake
 * detection, the data content provider and the persister. Most tests start the app with
 * AppHost.start, act on the returned root activity, and pump the main looper so that posted work,
 * broadcasts and animations run before the assertions. The helpers read the toolbar's colour, open
 * the left drawer without animation, and wait for a text by advancing the clock; app-wide
 * singletons such as ThemeManager2, LocalizationManager, EnvironmentRegistry and PersistFactory
 * are reached through the context that app() returns.
 */
package se.lanteno.dynapp.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.PersistFactory;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.URLSchemeActivity;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.cell.dynamic.layouts.ToggleContainer;
import se.lanteno.dynapp.environment.EnvironmentRegistry;
import se.lanteno.dynapp.extras.ThemeReceiver;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * The Robolectric application context, through which the theme, persister, content resolver
     * and sensor service are reached.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static int toolbarColor(Activity activity) {
        // Relies on the toolbar's background being a ColorDrawable; any other drawable makes the
        // cast throw ClassCastException.
        return ((ColorDrawable) activity.findViewById(ViewIds.toolbar).getBackground()).getColor();
    }

    @Test
    public void themeColoursTheScreenAndAChangeRedrawsIt() throws Exception {
        Activity root = AppHost.start();

        // The opaque ARGB colour of the toolbar at start, compared with the colour read after the
        // theme change below.
        assertEquals(0xFF1565C0, toolbarColor(root));
        // Defaults from the string arrays, overridden by the theme's "android" section.
        assertEquals(0xFF616161, ThemeManager2.getTheme(app()).getColor("tableDetail"));
        assertEquals(0xFFBDBDBD, ThemeManager2.getTheme(app()).getColor("tableSeparator"));
        // The font file the theme names is read from assets/fonts.
        assertNotNull(ThemeManager2.getTheme(app()).getFont("tableText").getTypeface());

        // The theme's colour map is changed in place with a six-digit hex value; the screen only
        // picks it up through the broadcast that follows, after which the toolbar reads
        // 0xFFC62828, the same colour with opaque alpha added.
        ThemeManager2.getTheme(app()).getColorValues().put("tint", "C62828");
        ThemeReceiver.sendThemeChanged(app());
        // Idling delivers the theme-changed broadcast and lets the toolbar redraw before its
        // colour is read again.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xFFC62828, toolbarColor(root));
    }

    @Test
    public void setLanguageSwitchesMessagesAndLocale() throws Exception {
        Activity root = AppHost.start();

        // The action runs on the root activity; its parameter sv is the language code that
        // env_locale_language reports afterwards.
        new Action.ActionBuilder().setAction("set-language").setParameter("sv").execute(root);
        shadowOf(Looper.getMainLooper()).idle();

        // The placeholder %{app.title} is resolved from the Swedish messages loaded by the switch.
        assertEquals("Dynappen", LocalizationManager.getInstance().replacePlaceholders("%{app.title}"));
        assertEquals("Avbryt", LocalizationManager.getInstance().getMessage("Cancel"));
        assertEquals("sv", EnvironmentRegistry.getInstance().getValue("env_locale_language"));
        // env_device_time is only checked to be present, not for a value, so the test does not
        // depend on the clock.
        assertNotNull(EnvironmentRegistry.getInstance().getValue("env_device_time"));
    }

    @Test
    public void deepLinkOpensItsSchemeAction() throws Exception {
        // An ACTION_VIEW intent starts URLSchemeActivity; the host shellnote selects the scheme
        // action, and the query's title and text carry the screen's content, with %20 decoded to a
        // space.
        Activity link = Robolectric.buildActivity(URLSchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("example-app://shellnote?title=Linked&text=Opened%20by%20link"))).setup().get();
        // follow waits up to the given milliseconds for the next started activity: the link hands
        // over to a launcher, the launcher to the root, and the root to the note, with the longest
        // wait given to the root.
        Activity launcher = AppHost.follow(link, 5000);
        Activity root = AppHost.follow(launcher, 30000);
        Activity note = AppHost.follow(root, 5000);

        assertEquals("Linked", ((DynappActivity) note).getCurrentTitle());
        // The link's query values are the screen's content.
        assertTrue(AppHost.visibleTexts(note).toString(), String.join(" ", AppHost.visibleTexts(note)).contains("Opened by link"));
    }

    @Test
    public void leftDrawerShowsItsMenu() throws Exception {
        Activity root = AppHost.start();
        DrawerLayout drawer = root.findViewById(ViewIds.drawerLayout);
        // Unlocked on the start side means the drawer is not held shut or open by its lock mode.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

        // Passing false opens the drawer without animation, so a single idle settles it before the
        // tap.
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        Activity news = AppHost.tap(root, "Drawer news");

        assertEquals("SectionedListFragment", ((DynappActivity) news).getFragment().getClass().getSimpleName());
        // The toolbar title takes the theme's title colour: white on the blue bar.
        TextView title = (TextView) ((DynappActivity) news).getSupportActionBar().getCustomView();
        assertEquals("Drawer news", title.getText().toString());
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
    }

    /**
     * Opens the drawer without animation, as in leftDrawerShowsItsMenu, for the tests whose menu
     * items sit in the drawer.
     */
    private static void openDrawer(Activity root) {
        ((DrawerLayout) root.findViewById(ViewIds.drawerLayout)).openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run (frames, animations, posted work) until the text shows or 5 s pass. */
    private static boolean waitFor(Activity activity, String text) throws InterruptedException {
        // Each round sleeps 50 ms of real time and advances the looper 100 ms; the helper returns
        // false rather than failing, leaving the assertion to the caller.
        for (int i = 0; i < 50 && !AppHost.visibleTexts(activity).contains(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return AppHost.visibleTexts(activity).contains(text);
    }

    /** Native graphics: the splash image is decoded as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void splashShowsItsImageThenTheFirstScreenAndTheNotification() throws Exception {
        Activity root = AppHost.start();
        ViewGroup decor = (ViewGroup) root.getWindow().getDecorView();
        // The splash is expected to be the last child added to the decor view, lying over the
        // content.
        View splash = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(splash.toString(), splash instanceof ImageView);
        assertNotNull(((ImageView) splash).getDrawable());

        // The loop runs until the splash is detached or 240 rounds (24 s of looper time) have
        // passed; the assertNull below fails if it is still attached.
        for (int i = 0; i < 240 && splash.getParent() != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertNull(splash.getParent());
        // About is a root menu item, so its text shows that the first screen is up once the splash
        // is gone.
        assertTrue(AppHost.visibleTexts(root).contains("About"));
        // The notification file's message follows the splash.
        assertEquals("Welcome to the Dynapp demo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void childScreenTakesItsPageSettingsAndAnswersTheScreenBelow() throws Exception {
        Activity root = AppHost.start();
        openDrawer(root);
        DynappActivity page = (DynappActivity) AppHost.tap(root, "Shell page");
        // lastStarted is read right after the tap, while it still holds the page's intent; the
        // same intent is handed back with the result below.
        Intent request = AppHost.lastStarted;

        // The slide-in from the right is recorded as a pending transition on the root, the
        // activity that started the page.
        assertEquals(R.anim.from_right_in, shadowOf(root).getPendingTransitionEnterAnimationResourceId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        assertFalse(page.getSupportActionBar().isShowing());
        // waitFor is needed because the page's content arrives after the activity has started.
        assertTrue(AppHost.visibleTexts(page).toString(), waitFor(page, "Tap the row to go back"));

        AppHost.tap(page, "Back with a note");
        // Tapping the row backs out of the page, which then reports itself as finishing.
        assertTrue(page.isFinishing());
        // Robolectric's back press marks the activity finished without calling finish(), which a
        // device's back press ends in; finish() slides the screen back out to the right.
        page.finish();
        assertEquals(R.anim.from_right_back_in, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        // The result goes back to the menu below (request 8363), which runs the complete action.
        shadowOf(root).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Idling lets the root run the complete action before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Back on the menu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingAToggleCellSpringsItsOtherStateIn() throws Exception {
        Activity root = AppHost.start();
        openDrawer(root);
        Activity screen = AppHost.tap(root, "Shell transition");
        View decor = screen.getWindow().getDecorView();
        // The toggle and the switch are both found by view tags anywhere in the window.
        ToggleContainer toggle = (ToggleContainer) decor.findViewWithTag("shelltoggle");
        assertTrue(AppHost.visibleTexts(screen).contains("Resting"));

        // The switch's value is bound to the toggle cell, whose "error" transition is the spring;
        // frames run only as the clock moves, so the spring can be seen on its way.
        ShadowChoreographer.setPaused(true);
        // The click starts the transition, but with the choreographer paused nothing moves until
        // the loop below advances the clock.
        decor.findViewWithTag("shellspring").performClick();
        float moved = 0;
        // 60 steps of 16 ms, about one second of frames, keep the largest sideways offset seen, so
        // the swing is measured even though it ends at rest.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            moved = Math.max(moved, Math.abs(toggle.getToggledContainer().getTranslationX()));
        }

        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("Sprung") && !texts.contains("Resting"));
        // The spring throws the shown state sideways and settles it back in place; the
        // transition's stiff spring (a default one swings out to about 90 px) keeps it short.
        assertTrue(String.valueOf(moved), moved > 0 && moved < 50);
        assertEquals(0f, toggle.getToggledContainer().getTranslationX(), 0.5f);
    }

    @Test
    public void keyboardShowingIsToldToTheScreenWhoseContentShrinksToFit() throws Exception {
        DynappActivity root = (DynappActivity) AppHost.start();
        // A one-element array lets the lambda record the value; it stays null if the listener is
        // never called.
        Boolean[] told = new Boolean[1];
        root.registerListener(visible -> told[0] = visible);
        View decor = root.getWindow().getDecorView();
        View content = ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);

        // A keyboard takes half the screen: the visible frame shrinks while the window keeps its height.
        int visible = decor.getHeight() / 2;
        // Only the display height is halved, while the decor keeps its size; dispatching a global
        // layout makes the root compare the two, which shows in the listener call and the new
        // content height.
        shadowOf(root.getWindowManager().getDefaultDisplay()).setHeight(visible);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals(Boolean.TRUE, told[0]);
        // For example, with a 1000 px decor the visible height is 500, and the content is set to
        // 500 plus the top inset.
        assertEquals(visible + se.lanteno.dynapp.WindowInsets.getTopInset(), content.getLayoutParams().height);
    }

    @Test
    public void windowInsetsMoveTheScreenBelowTheStatusBar() throws Exception {
        DynappActivity root = (DynappActivity) AppHost.start();
        View statusBar = root.findViewById(ViewIds.statusBar);
        View screen = root.getFragment().getView();
        // The padding is recorded before the insets arrive, so the assertion checks that it grew
        // by exactly the inset.
        int padding = screen.getPaddingTop();

        // A 63 px top system-window inset is dispatched through the decor view; the status bar
        // view takes that height, and the screen adds it to its top padding.
        root.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
                .setSystemWindowInsets(Insets.of(0, 63, 0, 0)).build().toWindowInsets());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(63, statusBar.getLayoutParams().height);
        assertEquals(padding + 63, screen.getPaddingTop());
    }

    @Test
    public void shakeOpensTheShakeAction() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the app starts, so the sensor is there when the app
        // registers its listener.
        shadowSensors.addSensor(accelerometer);
        Activity root = AppHost.start();
        long end = System.currentTimeMillis() + 5000;
        // Registration is awaited in real time, up to 5 s, because events sent before a listener
        // exists reach nobody.
        while (shadowSensors.getListeners().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // The first reading is at rest, with 9.8 on z only; 120 ms later a reading of 30 on both x
        // and y follows, and that pair is taken as a shake that opens the licences screen.
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.8f}).build());
        Thread.sleep(120);
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {30, 30, 9.8f}).build());
        Activity licenses = AppHost.follow(root, 5000);

        assertEquals("LicensesFragment", ((DynappActivity) licenses).getFragment().getClass().getSimpleName());
    }

    @Test
    public void dataItemProviderServesAppFiles() throws Exception {
        AppHost.start();

        String text;
        // The URI is the provider's authority followed by a file name; the stream is read fully as
        // UTF-8 and closed by try-with-resources.
        try (InputStream in = app().getContentResolver().openInputStream(
                Uri.parse("content://se.lanteno.dynapp.DataItemContentProvider/news.json"))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(text, text.contains("\"Welcome\""));
    }

    @Test(expected = FileNotFoundException.class)
    public void dataItemProviderServesNothingOutsideTheAppData() throws Exception {
        AppHost.start();

        // The path holds encoded ../ segments that lead out of the data files to a shared
        // preferences file; the test passes only if opening it throws FileNotFoundException.
        app().getContentResolver().openInputStream(
                Uri.parse("content://se.lanteno.dynapp.DataItemContentProvider/..%2F..%2Fshared_prefs%2Fpersdata.xml"));
    }

    @Test
    public void persisterKeepsValuesEncrypted() throws Exception {
        AppHost.start();
        byte[] secret = "pin 1234".getBytes(StandardCharsets.UTF_8);

        // The value is stored under the key shell and then read back through the persister, which
        // must return the same bytes.
        PersistFactory.getPersister(app()).store(app(), "shell", secret);

        assertArrayEquals(secret, PersistFactory.getPersister(app()).load(app(), "shell"));
        // The raw entry is read straight from the persdata preferences under shelltext; it must be
        // non-empty and must not contain the plain digits.
        String stored = app().getSharedPreferences("persdata", Context.MODE_PRIVATE).getString("shelltext", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("1234"));
    }
}
