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

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import se.lanteno.dynapp.camera.CameraLock;
import se.lanteno.dynapp.camera.CameraOwner;
import se.lanteno.dynapp.network.NetworkUtils;
import se.lanteno.dynapp.permission.PermissionListenerBase;

/**
 * Only one scanner can hold the camera, because start() opens it only after
 * CameraLock.acquire(this) succeeds.
 */
public class CameraScanner implements CameraOwner {

    /**
     * Returning true ends detection after that barcode, until start() is called again.
     */
    public interface BarcodeFilter {
        boolean accept(e.f.b.b.k.d.a barcode);
    };
    private e.f.b.b.k.a cameraSource;
    private e.f.b.b.k.d.b_2 detector;

    private boolean detecting = false;

    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Only asks for the CAMERA permission; the camera itself is built in start(). On grant, status
     * codes 1, 2 and 3 cast context to Activity, so context must be an Activity.
     */
    public CameraScanner(Context context, SurfaceView view) {
        Dexter.withContext(context)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListenerBase(context, Manifest.permission.CAMERA) {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        int code = e.f.b.b.d.e_2.r().i(view.getContext());
                        if (code == 3 || code == 1 || code == 2) {
                            e.f.b.b.d.e_2.r().o((Activity) context, code, 0).show();
                        }
                    }
                })
                .check();
    }

    /**
     * Finds every declared field of type Camera in the cameraSource class and reads it through
     * reflection. A null field means the camera is not open yet, and nothing is changed.
     */
    private void enableContinuousFocus(e.f.b.b.k.a cameraSource) {
        for (Field field : e.f.b.b.k.a.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true); // Suppress Java language access checking on reflected objects

                try {
                    Camera camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();

                        // check that continuous video focus is supported
                        List<String> focusModes = params.getSupportedFocusModes();
                        // "continuous-video" is the value of FOCUS_MODE_CONTINUOUS_VIDEO.
                        // setParameters throws if it is given an unsupported mode, so the mode is
                        // checked first.
                        if(!focusModes.contains("continuous-video")) {
                            m.a.a.c("Camera does not support focus mode FOCUS_MODE_CONTINUOUS_VIDEO");
                        } else {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            camera.setParameters(params);
                        }
                    } else {
                        m.a.a.c("Camera not initialized");
                    }
                } catch (IllegalAccessException e) {
                    m.a.a.d(e, "Our reflection fix to set autofocus did not work");
                }
            }
        }
    }

    @Override
    public CameraState getState(Context context, boolean i) {
        for (Field field : e.f.b.b.k.a.class.getDeclaredFields()) {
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
                        m.a.a.c("Camera not initialized");
                    }
                } catch (IllegalAccessException e) {
                    m.a.a.d(e, "Our reflection fix to set flashlight did not work");
                }
            }
        }
        return CameraState.ERROR;
    }

    public e.f.b.b.d.m.a getFrame() {
        // Returns null before start() and after releaseCamera().
        return cameraSource == null ? null : cameraSource.a();
    }

    public void releaseCamera() {
        if (cameraSource != null) {
            cameraSource.b();
            // The detector is dropped along with the source, so the next start() builds both
            // again.
            detector = null;
            cameraSource = null;
        }
    }


    public void start(final SurfaceView view, final BarcodeFilter barcodeFilter) {
        if (view == null) {
            return;
        }
        // Reset on every start, so a barcode accepted earlier does not block the new session.
        detecting = true;
        if (detector == null) {
            e.f.b.b.k.d.b_2.a detectorBuilder = new e.f.b.b.k.d.b_2.a(view.getContext());
            detectorBuilder.b(0);
            detector = detectorBuilder.a();

            // When the check fails, the view is hidden and detector is cleared, so a later start()
            // tries again.
            if (!detector.b()) {
                view.setVisibility(View.GONE);
                IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                // Passing a null receiver returns the current sticky low-storage broadcast. A
                // non-null result means storage is low right now.
                boolean hasLowStorage = view.getContext().registerReceiver(null, lowstorageFilter) != null;

                if (hasLowStorage) {
                    androidx.appcompat.app.d_2.a builder = new androidx.appcompat.app.d_2.a(view.getContext());
                    builder.f(Localization.getInstance().getString("dynapp.default.barcode.visionapi.lowstorage"));
                    builder.a().show();
                } else {
                    String message = Localization.getInstance().getString("dynapp.default.barcode.visionapi.notoperational");
                    // The offline note is only appended to the message.
                    if (!NetworkUtils.isOnline(view.getContext())) {
                        message += "\n\n" + Localization.getInstance().getString("dynapp.default.network.internetmissing");
                    }
                    androidx.appcompat.app.d_2.a builder = new androidx.appcompat.app.d_2.a(view.getContext());
                    builder.f(message);
                    builder.a().show();
                }
                detector = null;
                return;
            }
            // Once the filter accepts one barcode, detecting becomes false. Later barcodes in that
            // frame and later frames are then ignored.
            detector.e(new e.f.b.b.k.b_2.b_3<e.f.b.b.k.d.a>() {
                @Override
                public void release() {
                }

                @Override
                public synchronized void a(e.f.b.b.k.b_2.a<e.f.b.b.k.d.a> detections) {
                    SparseArray barcodes = detections.a();
                    if (!detecting) {
                        return;
                    }
                    for (int i = 0; i < barcodes.size(); ++i) {
                        e.f.b.b.k.d.a code = (e.f.b.b.k.d.a) barcodes.valueAt(i);
                        boolean accepted = barcodeFilter.accept(code);
                        detecting = !accepted;
                        if (accepted) {
                            break;
                        }
                    }
                }
            });
        }

        if (cameraSource == null) {
            // Sized from the view's measured size, so the view must already be measured. Before
            // measuring, both sizes are 0.
            e.f.b.b.k.a.a_2 builder = new e.f.b.b.k.a.a_2(view.getContext(),
                    detector);
            builder.d(view.getMeasuredWidth(), view.getMeasuredHeight());
            builder.b(0);
            builder.c(15.0f);

            cameraSource = builder.a();
            if (cameraSource == null) {
                m.a.a.c("Could not create camerasource");
            }
        }
        try {
            // If the lock is held elsewhere, the source is built but not started, and focus is not
            // touched.
            if (CameraLock.INSTANCE.acquire(this)) {
                cameraSource.c(view.getHolder());
                // Runs after the holder call, because the Camera field read by reflection is only
                // filled once the camera has started.
                enableContinuousFocus(cameraSource);}
        } catch (IOException ie) {
            m.a.a.b(ie, "Could not start camera");
        }
    }

    public void stop() {
        if (cameraSource != null) {
            // The source and detector are kept, so the next start() reuses them. Only the lock is
            // given back.
            cameraSource.d();
            CameraLock.INSTANCE.release(this);
        }
    }
}
