package se.lanteno.dynapp.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.barcode.Barcode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.component.media.camera.CaptureDialogFragment;

/**
 * The device components, each run from its item of the Device submenu; the device's part is
 * played by Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class GeocoderErrorTest {

    private final List<Event> events = new ArrayList<>();

    /**
     * The registry keeps one geocoder component for the JVM, so this path has its own class: the
     * device's geocoder (Robolectric's) rejects a latitude off the globe.
     */
    @Test
    public void geocoderPostsAnErrorForCoordinatesOffTheGlobe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity device = AppHost.tap(AppHost.start(), "Device");
        EventBus2.Companion.subscribe(app, events::add, "*");
        se.lanteno.dynapp.Action.ActionBuilder lookup = new se.lanteno.dynapp.Action.ActionBuilder();
        lookup.setAction("system-component-geocoder");
        lookup.setParameter("component://geocoder/lookup?requestid=geo2&lat=95&lon=18");
        lookup.execute(device);
        await(() -> !values(events, "event:geocoder/geo2/error").isEmpty());

        assertEquals("Invalid coordinates: 95.0, 18.0", values(events, "event:geocoder/geo2/error").get(0));
        assertTrue(values(events, "event:geocoder/geo2/lookup").isEmpty());
    }

    private static List<String> values(List<Event> events, String topic) {
        List<String> found = new ArrayList<>();
        for (Event event : events) {
            if (event.getTopic().equals(topic)) {
                found.add(event.getValue());
            }
        }
        return found;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
