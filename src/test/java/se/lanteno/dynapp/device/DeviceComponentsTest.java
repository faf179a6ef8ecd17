/*
 * Runs each device component from its Device submenu item and checks the events it posts, with
 * Robolectric shadows acting as the hardware. openDevice grants permissions, opens the menu and
 * subscribes to every topic on EventBus2, collecting events into events; values then filters them
 * by topic in arrival order. await pumps the main looper until a condition holds or 10 s pass.
 * Camera and gallery tests register a handling app with install, then answer the started activity
 * with a result and a JPEG from writeJpeg. The StockholmGeocoder shadow replaces Geocoder for
 * every test in the class.
 */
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import se.lanteno.dynapp.AppHost;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.LocalizationManager;
import se.lanteno.dynapp.cell.dynamic.camera.CameraView;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus2;
import se.lanteno.dynapp.component.media.camera.CaptureDialogFragment;
import se.lanteno.dynapp.resources.IdRes;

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
        /**
         * Throws IllegalArgumentException for a latitude outside -90..90. Any other call returns
         * the same single address, whatever the longitude and maxResults.
         */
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
    /**
     * Every event posted since openDevice subscribed, in the order received.
     */
    private final List<Event> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Grants the permissions as the user would, then opens the Device menu. */
    private Activity openDevice(String... permissions) throws InterruptedException {
        // Permissions are granted before the app starts, so components see them from their first
        // use.
        shadowOf(app).grantPermissions(permissions);
        Activity device = AppHost.tap(AppHost.start(), "Device");
        // Subscribing after the menu opens means events posted during startup are not collected.
        EventBus2.Companion.subscribe(app, events::add, "*");
        return device;
    }

    /**
     * Keeps only exact topic matches, in posting order; an empty list when none arrived.
     */
    private List<String> values(String topic) {
        List<String> found = new ArrayList<>();
        for (Event event : events) {
            if (event.getTopic().equals(topic)) {
                found.add(event.getValue());
            }
        }
        return found;
    }

    /**
     * Fails with an AssertionError once 10 s of real time pass without the condition holding.
     */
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

    /** Installs an app on the device that handles the intent. */
    private void install(Intent intent, String packageName) {
        // Registers a handler named packageName.Main for the intent, so the intent resolves to an
        // app.
        android.content.pm.ResolveInfo handler = new android.content.pm.ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = packageName;
        handler.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** What a camera or gallery app leaves behind: a JPEG of the given size. */
    private static void writeJpeg(java.io.File file, int width, int height) throws java.io.IOException {
        // A blank ARGB bitmap of the given size, compressed as a JPEG at quality 90.
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The request under the topic prefix went active, then succeeded with a file. */
    private void assertFilePosted(String prefix) throws InterruptedException {
        await(() -> values(prefix + "/status").contains("success"));
        assertEquals(List.of("active", "success"), values(prefix + "/status"));
        assertTrue(values(prefix + "/value").get(0).startsWith("file://"));
    }

    @Test
    public void geocoderPostsTheAddressOrAnError() throws Exception {
        Activity device = openDevice();
        AppHost.tap(device, "Geocoder");
        await(() -> !values("event:geocoder/geo1/lookup").isEmpty());

        JSONObject address = new JSONObject(values("event:geocoder/geo1/lookup").get(0));
        assertEquals("SE", address.getString("countrycode"));
        // The formatted address joins the shadow's two address lines with ", ".
        assertEquals("Drottninggatan 1, 111 51 Stockholm", address.getString("formattedaddress"));
        // The shadow's address has no coordinates, so lat must come from the request itself; the
        // tolerance is 1e-9.
        assertEquals(59.3293, address.getDouble("lat"), 1e-9);

        // The registry keeps one geocoder component (and its application) for the JVM, so the
        // error path runs in the same test: the device's geocoder rejects a latitude off the globe.
        se.lanteno.dynapp.Action.ActionBuilder lookup = new se.lanteno.dynapp.Action.ActionBuilder();
        // Runs the lookup action directly with lat=95, which the shadow geocoder rejects.
        lookup.setAction("system-component-geocoder");
        lookup.setParameter("component://geocoder/lookup?requestid=geo2&lat=95&lon=18");
        lookup.execute(device);
        await(() -> !values("event:geocoder/geo2/error").isEmpty());

        // The error carries both coordinates as doubles, and no lookup value is posted for geo2.
        assertEquals("Invalid coordinates: 95.0, 18.0", values("event:geocoder/geo2/error").get(0));
        assertTrue(values("event:geocoder/geo2/lookup").isEmpty());
    }

    @Test
    public void alarmIsDoneAfterItsDelayUnlessCancelled() throws Exception {
        Activity device = openDevice();
        AppHost.tap(device, "Alarm set");
        // After 400 ms of looper time nothing is done yet, and after 600 ms in total one done has
        // arrived, so the alarm fires between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(values("event:alarm/alarm1/done").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("done"), values("event:alarm/alarm1/done"));

        AppHost.tap(device, "Alarm set");
        AppHost.tap(device, "Alarm cancel");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The second alarm was cancelled, so 2 s later only the first done is present.
        assertEquals(1, values("event:alarm/alarm1/done").size());
    }

    @Test
    public void dialogCameraPostsTheScannedBarcode() throws Exception {
        Activity device = openDevice(Manifest.permission.CAMERA);
        AppHost.tap(device, "Camera");

        // The camera item shows its capture dialog as a fragment tagged dialog.
        CaptureDialogFragment dialog = (CaptureDialogFragment) ((FragmentActivity) device)
                .getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        // The device's barcode detector hands the dialog what it saw.
        Barcode barcode = new Barcode();
        barcode.rawValue = "7310865004703";
        // accept stands in for the detector's callback; the raw value becomes the cam1 value.
        assertTrue(dialog.accept(barcode));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("7310865004703"), values("event:camera/cam1/value"));
        assertEquals(List.of("active", "success"), values("event:camera/cam1/status"));
    }

    @Test
    public void dialogCameraStillPostsTheScanAfterARotation() throws Exception {
        Activity device = openDevice(Manifest.permission.CAMERA);
        // A controller-built activity can be recreated. The dialog found in the recreated activity
        // must still post cam1's status.
        ActivityController<DynappActivity> screen = Robolectric.buildActivity(DynappActivity.class, device.getIntent()).setup();
        AppHost.tap(screen.get(), "Camera");
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        CaptureDialogFragment dialog = (CaptureDialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialog");
        Barcode barcode = new Barcode();
        barcode.rawValue = "7310865004703";
        assertTrue(dialog.accept(barcode));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("active", "success"), values("event:camera/cam1/status"));
    }

    @Test
    public void cameraCellShowsItsCameraView() throws Exception {
        Activity device = openDevice(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity screen = AppHost.tap(device, "Camera cell");

        View camera = screen.getWindow().getDecorView().findViewWithTag("scan");
        // The camera view must be laid out with a height and be shown, along with its preview.
        assertTrue(camera instanceof CameraView && camera.isShown() && camera.getHeight() > 0);
        assertTrue(camera.findViewById(IdRes.cameraPreview).isShown());
        // The barcode detector's native part is not on this device: the cell says so, no crash.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(LocalizationManager.getInstance().getMessage("dynapp.default.barcode.visionapi.notoperational"),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // Leaving the screen takes its window away, and the view hands the camera back.
        notice.dismiss();
        // Removing the decor view detaches the camera view, as leaving the screen would.
        screen.getWindowManager().removeViewImmediate(screen.getWindow().getDecorView());
    }

    @Test
    public void cameraAppPhotoIsPosted() throws Exception {
        // Without a registered handler, the capture intent would resolve to no app.
        install(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        Activity device = openDevice(Manifest.permission.CAMERA);
        AppHost.tap(device, "Camera photo");

        // The camera app writes its photo where the intent asks, then returns.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(device).getNextStartedActivityForResult();
        android.net.Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's FileProvider; the test writes the photo into the
        // external cache directory under the URI's last path segment.
        assertEquals("se.lanteno.dynapp.fileprovider", output.getAuthority());
        writeJpeg(new java.io.File(app.getExternalCacheDir(), output.getLastPathSegment()), 1600, 1200);
        // RESULT_OK with no data intent, since the photo is already at the output URI.
        shadowOf(device).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertFilePosted("event:camera/cam2");
    }

    @Test
    public void microphoneRecordsUntilStopped() throws Exception {
        Activity device = openDevice(Manifest.permission.RECORD_AUDIO);
        AppHost.tap(device, "Microphone start");
        // The start tap posts active at once, before any looper work.
        assertEquals(List.of("active"), values("event:microphone/mic1/status"));

        AppHost.tap(device, "Microphone stop");
        assertEquals(List.of("active", "success"), values("event:microphone/mic1/status"));
        String file = values("event:microphone/mic1/value").get(0);
        // The recording file lies in the cache directory and ends in .m4a.
        assertTrue(file, file.startsWith("file://" + app.getCacheDir()) && file.endsWith(".m4a"));

        // maxlength=60: the stopped recording's timer comes due while the next one runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppHost.tap(device, "Microphone start");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(List.of("active", "success", "active"), values("event:microphone/mic1/status"));
    }

    @Test
    public void torchSwitchesTheFlashOnAndOff() throws Exception {
        // A camera "0" with a flash, registered before the menu opens.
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
        // Turns on the Bluetooth LE feature, so the proximity component can range.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppHost.tap(openDevice(Manifest.permission.ACCESS_FINE_LOCATION), "Proximity listen");

        // The beacon service reports what the radio heard in the ranged region.
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // The region that listening started to range.
        Region region = beacons.getRangedRegions().iterator().next();
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("1").setId3("2").setRssi(-60).setTxPower(-59).build();
        // Calls every registered ranging notifier, as the beacon service would.
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject value = new JSONObject(values("event:proximity/prox1/value").get(0));
        // uuid and major come from the beacon's first and second ids.
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", value.getString("uuid"));
        assertEquals("1", value.getString("major"));
        // limit=1: the request stops after its first value.
        assertTrue(beacons.getRangedRegions().isEmpty());
    }

    @Test
    public void galleryPostsThePickedImage() throws Exception {
        install(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "com.example.gallery");
        Activity device = openDevice();
        AppHost.tap(device, "Gallery");

        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(device).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        java.io.File picked = new java.io.File(app.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 800, 600);
        // The picked file's URI is returned as the result's data.
        shadowOf(device).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        assertFilePosted("event:gallery/gal1");
    }

    @Test
    public void locationReportsActiveThenFinished() throws Exception {
        Activity device = openDevice(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.tap(device, "Location start");
        AppHost.tap(device, "Location stop");
        // Stopping location after starting posts active, then finished.
        assertEquals(List.of("active", "finished"), values("event:location/loc1/status"));
    }

    @Test
    public void measureIsNotOfferedWithoutArSupport() throws Exception {
        Activity device = openDevice();
        // The tap returns the same activity: no screen opens, no activity starts and no value is
        // posted.
        assertEquals(device, AppHost.tap(device, "Measure"));
        assertNull(shadowOf(device).getNextStartedActivity());
        assertTrue(values("event:measure/measure1/value").isEmpty());
    }
}
