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
@Config(shadows = DeviceComponentsTest.StockholmGeocoder.class)
public class DeviceComponentsTest {

    /** The device's geocoder: it knows one address. */
    @Implements(Geocoder.class)
    public static class StockholmGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (latitude < -90 || latitude > 90) {
                throw new IllegalArgumentException("latitude == " + latitude);
            }
            Address address = new Address(Locale.ROOT);
            address.setCountryCode("SE");
            address.setCountryName("Sweden");
            address.setAddressLine(0, "Drottninggatan 1");
            address.setAddressLine(1, "111 51 Stockholm");
            return Collections.singletonList(address);
        }
    }

    private Application app;
    private final List<Event> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Activity openDevice() throws InterruptedException {
        Activity device = AppHost.tap(AppHost.start(), "Device");
        EventBus2.Companion.subscribe(app, events::add, "*");
        return device;
    }

    private List<String> values(String topic) {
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

    @Test
    public void geocoderPostsTheAddress() throws Exception {
        AppHost.tap(openDevice(), "Geocoder");
        await(() -> !values("event:geocoder/geo1/lookup").isEmpty());

        JSONObject address = new JSONObject(values("event:geocoder/geo1/lookup").get(0));
        assertEquals("SE", address.getString("countrycode"));
        assertEquals("Drottninggatan 1, 111 51 Stockholm", address.getString("formattedaddress"));
        assertEquals(59.3293, address.getDouble("lat"), 1e-9);
    }

    @Test
    public void alarmIsDoneAfterItsDelayUnlessCancelled() throws Exception {
        Activity device = openDevice();
        AppHost.tap(device, "Alarm set");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(values("event:alarm/alarm1/done").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("done"), values("event:alarm/alarm1/done"));

        AppHost.tap(device, "Alarm set");
        AppHost.tap(device, "Alarm cancel");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, values("event:alarm/alarm1/done").size());
    }

    @Test
    public void dialogCameraPostsTheScannedBarcode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity device = openDevice();
        AppHost.tap(device, "Camera");

        CaptureDialogFragment dialog = (CaptureDialogFragment) ((FragmentActivity) device)
                .getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        // The device's barcode detector hands the dialog what it saw.
        Barcode barcode = new Barcode();
        barcode.rawValue = "7310865004703";
        assertTrue(dialog.accept(barcode));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("7310865004703"), values("event:camera/cam1/value"));
        assertEquals(List.of("active", "success"), values("event:camera/cam1/status"));
    }

    @Test
    public void cameraAppPhotoIsPosted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity device = openDevice();
        AppHost.tap(device, "Camera photo");

        // The camera app writes its photo where the intent asks, then returns.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(device).getNextStartedActivityForResult();
        android.net.Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("se.lanteno.dynapp.fileprovider", output.getAuthority());
        java.io.File photo = new java.io.File(app.getExternalCacheDir(), output.getLastPathSegment());
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(1600, 1200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(device).receiveResult(capture.intent, Activity.RESULT_OK, null);
        await(() -> values("event:camera/cam2/status").contains("success"));

        assertEquals(List.of("active", "success"), values("event:camera/cam2/status"));
        assertTrue(values("event:camera/cam2/value").get(0).startsWith("file://"));
    }

    @Test
    public void microphoneRecordsUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity device = openDevice();
        AppHost.tap(device, "Microphone start");
        assertEquals(List.of("active"), values("event:microphone/mic1/status"));

        AppHost.tap(device, "Microphone stop");
        assertEquals(List.of("active", "success"), values("event:microphone/mic1/status"));
        String file = values("event:microphone/mic1/value").get(0);
        assertTrue(file, file.startsWith("file://" + app.getCacheDir()) && file.endsWith(".m4a"));
    }

    @Test
    public void torchSwitchesTheFlashOnAndOff() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", back);
        Activity device = openDevice();

        AppHost.tap(device, "Torch on");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        AppHost.tap(device, "Torch off");
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(List.of("on", "off"), values("event:torch/torch1/status"));
    }

    @Test
    public void proximityPostsTheBeaconInRange() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.tap(openDevice(), "Proximity listen");

        // The beacon service reports what the radio heard in the ranged region.
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        Region region = beacons.getRangedRegions().iterator().next();
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("1").setId3("2").setRssi(-60).setTxPower(-59).build();
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject value = new JSONObject(values("event:proximity/prox1/value").get(0));
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", value.getString("uuid"));
        assertEquals("1", value.getString("major"));
        // limit=1: the request stops after its first value.
        assertTrue(beacons.getRangedRegions().isEmpty());
    }

    @Test
    public void galleryPostsThePickedImage() throws Exception {
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        Activity device = openDevice();
        AppHost.tap(device, "Gallery");

        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(device).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        java.io.File picked = new java.io.File(app.getCacheDir(), "picked.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(device).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        await(() -> values("event:gallery/gal1/status").contains("success"));

        assertEquals(List.of("active", "success"), values("event:gallery/gal1/status"));
        assertTrue(values("event:gallery/gal1/value").get(0).startsWith("file://"));
    }

    @Test
    public void locationReportsActiveThenFinished() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity device = openDevice();
        AppHost.tap(device, "Location start");
        AppHost.tap(device, "Location stop");
        assertEquals(List.of("active", "finished"), values("event:location/loc1/status"));
    }

    @Test
    public void measureIsNotOfferedWithoutArSupport() throws Exception {
        Activity device = openDevice();
        assertEquals(device, AppHost.tap(device, "Measure"));
        assertNull(shadowOf(device).getNextStartedActivity());
        assertTrue(values("event:measure/measure1/value").isEmpty());
    }
}
