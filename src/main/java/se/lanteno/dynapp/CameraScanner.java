/*
 * Scans barcodes from the camera into a SurfaceView with the Play services vision API. The
 * constructor only checks the camera permission and Play services availability. start builds a
 * barcode detector and a CameraSource on first use, takes the shared CameraLock and starts the
 * preview. stop releases the lock, and releaseCamera drops both objects so the next start rebuilds
 * them. Detections go to the current BarcodeFilter until one is accepted, and focus and torch
 * settings reach the underlying Camera by reflection into CameraSource's fields.
 */
package se.lanteno.dynapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import se.lanteno.dynapp.camera.CameraLock;
import se.lanteno.dynapp.camera.CameraOwner;
import se.lanteno.dynapp.permission.PermissionListenerBase;
import se.lanteno.dynapp.util.UrlUtils;
import timber.log.Timber;

public class CameraScanner implements CameraOwner {

    /**
     * Returning true ends detection for the current start call, and later detections are ignored
     * until start is called again.
     */
    public interface BarcodeFilter {
        boolean accept(Barcode barcode);
    };
    private CameraSource cameraSource;
    private BarcodeDetector detector;

    /**
     * Set by start and cleared by the processor once a barcode is accepted; every batch from the
     * detector is checked against it first.
     */
    private boolean detecting = false;
    /**
     * Volatile because start writes it on the caller's thread while the processor reads it on the
     * detector's processing thread.
     */
    private volatile BarcodeFilter currentFilter;

    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public CameraScanner(Context context, SurfaceView view) {
        // Requests the camera permission through Dexter. On grant it asks Play services for its
        // availability code, and for codes 1, 2 or 3 it shows the matching Play services error
        // dialog, which needs the context to be an Activity or the cast fails. The view is used
        // only for its context and is not kept.
        Dexter.withContext(context)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListenerBase(context, Manifest.permission.CAMERA) {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(view.getContext());
                        if (code == 3 || code == 1 || code == 2) {
                            GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, code, 0).show();
                        }
                    }
                })
                .check();
    }

    /**
     * Looks at every Camera-typed field of CameraSource. When such a field holds a camera that
     * lists the continuous video mode, that mode is set; otherwise the method only logs, and an
     * access failure is logged, not thrown.
     */
    private void enableContinuousFocus(CameraSource cameraSource) {
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true); // Suppress Java language access checking on reflected objects

                try {
                    Camera camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();

                        // check that continuous video focus is supported
                        List<String> focusModes = params.getSupportedFocusModes();
                        if(!focusModes.contains("continuous-video")) {
                            Timber.e("Camera does not support focus mode FOCUS_MODE_CONTINUOUS_VIDEO");
                        } else {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            camera.setParameters(params);
                        }
                    } else {
                        Timber.e("Camera not initialized");
                    }
                } catch (IllegalAccessException e) {
                    Timber.e(e, "Our reflection fix to set autofocus did not work");
                }
            }
        }
    }

    /**
     * Sets the torch rather than just reading it: true selects torch mode and returns ON, and
     * false turns the flash off and returns OFF. ERROR comes back when no Camera field exists, the
     * camera is not open, or reflective access fails.
     */
    @Override
    public CameraState getState(Context context, boolean i) {
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true); // Suppress Java language access checking on reflected objects

                try {
                    Camera camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();

                        if(i) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(params);
                            return CameraState.ON;

                        } else {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(params);
                            return CameraState.OFF;
                        }

                    } else {
                        Timber.e("Camera not initialized");
                    }
                } catch (IllegalAccessException e) {
                    Timber.e(e, "Our reflection fix to set flashlight did not work");
                }
            }
        }
        return CameraState.ERROR;
    }

    /**
     * Null until start has built a source, and again after releaseCamera.
     */
    public Size getFrame() {
        return cameraSource == null ? null : cameraSource.getPreviewSize();
    }

    /**
     * Clearing the detector as well means the next start builds a fresh detector and source pair.
     */
    public void releaseCamera() {
        if (cameraSource != null) {
            cameraSource.release();
            detector = null;
            cameraSource = null;
        }
    }


    public void start(final SurfaceView view, final BarcodeFilter barcodeFilter) {
        if (view == null) {
            return;
        }
        // The flag is re-armed and the filter swapped even when the detector and source already
        // exist, so start can resume scanning after a barcode was accepted.
        detecting = true;
        currentFilter = barcodeFilter;
        if (detector == null) {
            BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(view.getContext());
            detectorBuilder.setBarcodeFormats(0);
            detector = detectorBuilder.build();

            // If the detector is not operational, the view is hidden and a localized explanation
            // is shown. The detector is cleared so the next start tries to build it again.
            if (!detector.isOperational()) {
                view.setVisibility(View.GONE);
                IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                // Registering a null receiver returns the current sticky low-storage broadcast if
                // there is one, so a non-null result means storage is low.
                boolean hasLowStorage = view.getContext().registerReceiver(null, lowstorageFilter) != null;

                if (hasLowStorage) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(LocalizationManager.getInstance().getMessage("dynapp.default.barcode.visionapi.lowstorage"));
                    builder.create().show();
                } else {
                    String message = LocalizationManager.getInstance().getMessage("dynapp.default.barcode.visionapi.notoperational");
                    // Without a network, a blank line and the localized missing-internet text are
                    // appended to the message.
                    if (!UrlUtils.isNetworkAvailable(view.getContext())) {
                        message += "\n\n" + LocalizationManager.getInstance().getMessage("dynapp.default.network.internetmissing");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(message);
                    builder.create().show();
                }
                detector = null;
                return;
            }
            detector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {
                }

                // Synchronized so batches are handled one at a time. Barcodes go to the filter in
                // order until one is accepted; with three barcodes where only the second is
                // accepted, the third never reaches the filter and detecting becomes false.
                @Override
                public synchronized void receiveDetections(Detector.Detections<Barcode> detections) {
                    SparseArray barcodes = detections.getDetectedItems();
                    if (!detecting) {
                        return;
                    }
                    for (int i = 0; i < barcodes.size(); ++i) {
                        Barcode code = (Barcode) barcodes.valueAt(i);
                        boolean accepted = currentFilter.accept(code);
                        detecting = !accepted;
                        if (accepted) {
                            break;
                        }
                    }
                }
            });
        }

        if (cameraSource == null) {
            CameraSource.Builder builder = new CameraSource.Builder(view.getContext(),
                    detector);
            // Uses the view's measured size, so the view must already have been measured; before
            // that both values are 0.
            builder.setRequestedPreviewSize(view.getMeasuredWidth(), view.getMeasuredHeight());
            builder.setFacing(0);
            builder.setRequestedFps(15.0f);

            cameraSource = builder.build();
            if (cameraSource == null) {
                Timber.e("Could not create camerasource");
            }
        }
        try {
            // The preview starts only if the shared lock is obtained; otherwise start returns with
            // detection armed but no camera running.
            if (CameraLock.INSTANCE.acquire(this)) {
                cameraSource.start(view.getHolder());
                // Focus is set only after a successful start, since it is read from the Camera
                // object held inside the started source.
                enableContinuousFocus(cameraSource);}
        } catch (IOException ie) {
            // A failure to open the preview is only logged at debug level.
            Timber.d(ie, "Could not start camera");
        }
    }

    /**
     * Keeps the detector and source so that a later start can reuse them, and gives back the lock
     * taken in start.
     */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
            CameraLock.INSTANCE.release(this);
        }
    }
}
