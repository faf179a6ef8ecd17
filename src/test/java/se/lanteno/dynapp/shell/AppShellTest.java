package se.lanteno.dynapp.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.PersistFactory;
import se.lanteno.dynapp.ThemeManager2;
import se.lanteno.dynapp.URLSchemeActivity;
import se.lanteno.dynapp.ViewIds;
import se.lanteno.dynapp.environment.EnvironmentRegistry;
import se.lanteno.dynapp.extras.ThemeReceiver;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static int toolbarColor(Activity activity) {
        return ((ColorDrawable) activity.findViewById(ViewIds.toolbar).getBackground()).getColor();
    }

    @Test
    public void themeColoursTheScreenAndAChangeRedrawsIt() throws Exception {
        Activity root = AppHost.start();

        assertEquals(0xFF1565C0, toolbarColor(root));
        // Defaults from the string arrays, overridden by the theme's "android" section.
        assertEquals(0xFF616161, ThemeManager2.getTheme(app()).getColor("tableDetail"));
        assertEquals(0xFFBDBDBD, ThemeManager2.getTheme(app()).getColor("tableSeparator"));
        // The font file the theme names is read from assets/fonts.
        assertNotNull(ThemeManager2.getTheme(app()).getFont("tableText").getTypeface());

        ThemeManager2.getTheme(app()).getColorValues().put("tint", "C62828");
        ThemeReceiver.sendThemeChanged(app());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xFFC62828, toolbarColor(root));
    }

    @Test
    public void setLanguageSwitchesMessagesAndLocale() throws Exception {
        Activity root = AppHost.start();

        new Action.ActionBuilder().setAction("set-language").setParameter("sv").execute(root);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Dynappen", LocalizationManager.getInstance().replacePlaceholders("%{app.title}"));
        assertEquals("Avbryt", LocalizationManager.getInstance().getMessage("Cancel"));
        assertEquals("sv", EnvironmentRegistry.getInstance().getValue("env_locale_language"));
        assertNotNull(EnvironmentRegistry.getInstance().getValue("env_device_time"));
    }

    @Test
    public void deepLinkOpensItsSchemeAction() throws Exception {
        Activity link = Robolectric.buildActivity(URLSchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("example-app://shellnote?title=Linked&text=Opened%20by%20link"))).setup().get();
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
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        Activity news = AppHost.tap(root, "Drawer news");

        assertEquals("SectionedListFragment", ((DynappActivity) news).getFragment().getClass().getSimpleName());
    }

    @Test
    public void shakeOpensTheShakeAction() throws Exception {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        Activity root = AppHost.start();
        long end = System.currentTimeMillis() + 5000;
        while (shadowSensors.getListeners().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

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

        // Left open: closing a descriptor needs java.io opened to Robolectric, which this JVM is not.
        InputStream in = app().getContentResolver().openInputStream(
                Uri.parse("content://se.lanteno.dynapp.DataItemContentProvider/news.json"));
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\"Welcome\""));
    }

    @Test(expected = FileNotFoundException.class)
    public void dataItemProviderServesNothingOutsideTheAppData() throws Exception {
        AppHost.start();

        app().getContentResolver().openInputStream(
                Uri.parse("content://se.lanteno.dynapp.DataItemContentProvider/..%2F..%2Fshared_prefs%2Fpersdata.xml"));
    }

    @Test
    public void persisterKeepsValuesEncrypted() throws Exception {
        AppHost.start();
        byte[] secret = "pin 1234".getBytes(StandardCharsets.UTF_8);

        PersistFactory.getPersister(app()).store(app(), "shell", secret);

        assertArrayEquals(secret, PersistFactory.getPersister(app()).load(app(), "shell"));
        String stored = app().getSharedPreferences("persdata", Context.MODE_PRIVATE).getString("shelltext", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("1234"));
    }
}
