package se.lanteno.dynapp.component.media.camera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ActionHandlerProvider;
import se.lanteno.dynapp.BarcodeFilter;
import se.lanteno.dynapp.BindingRegistry;
import se.lanteno.dynapp.CameraScanner;
import se.lanteno.dynapp.ResourceLoader;
import se.lanteno.dynapp.resources.IdRes;
import se.lanteno.dynapp.resources.LayoutRes;
import se.lanteno.dynapp.resources.StyleIds;
import timber.log.Timber;

/**
 * Shows a camera preview and reports scanned values matched by the BarcodeFilter through the
 * Listener; cancelling reports onCancelled.
 */
public class CaptureDialogFragment extends DialogFragment
        implements CameraScanner.BarcodeFilter {

    private Listener listener;

    private View rootView;
    private SurfaceView surfaceView;

    private BarcodeFilter layoutHelper;
    private CameraScanner cameraController;

    private JSONObject config;

    /**
     * Modifies the height of the preview surface (SurfaceView), so that the image
     * data preserves its aspect ratio. The ratio is derived from the frame size
     * of the camera scanner.
     * See: {@link CameraScanner#getFrame()}
     */
    private void adjustPreviewHeight() {
        Size frame = cameraController.getFrame();
        if (frame == null) {
            return;
        }

        // Only portrait is adjusted; in other orientations, or without a context, the layout
        // height is left unchanged.
        int width = rootView.getWidth();
        if (getContext() == null ||
                getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }
        double height = frame.getHeight();
        // Example: a frame height of 480 and width of 640 give ratio 0.75, so a root width of 1080 sets
        // the height to 810; the cast drops fractions.
        double ratio = height / frame.getWidth();
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        lp.height = (int) (width * ratio);
        rootView.setLayoutParams(lp);
    }

    /**
     * The argument is a resource key, not JSON; keeping it in the arguments bundle lets it survive
     * fragment recreation.
     */
    public static CaptureDialogFragment newInstance(String config) {
        CaptureDialogFragment fragment = new CaptureDialogFragment();
        Bundle args = new Bundle();
        args.putString("config", config);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves config null when there are no arguments, no key or no local copy, or when reading or
     * parsing fails; failures are only logged.
     */
    private void loadConfig() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String key = args.getString("config");
        if (key == null) {
            return;
        }
        ResourceLoader loader = new ResourceLoader(getContext());
        if (!loader.existsLocally(key)) {
            return;
        }
        try {
            config = new JSONObject(loader.readVerifiedString(key));
        } catch (IOException e) {
            Timber.e(e, "Could not read configuration for key%s", key);
        } catch (JSONException e) {
            Timber.e(e, "Invalid configuration for key: %s", key);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.windowAnimations = StyleIds.styleEnd;
        }
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean accept(Barcode barcode) {
        final String value = barcode.rawValue;
        if (layoutHelper.matches(value)) {
            // Posting to the main looper runs dismiss() and the listener on the UI thread whatever
            // thread accept is called from; value is read once so the task uses that string.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CaptureDialogFragment.this.dismiss();
                    if (listener != null) {
                        listener.onCaptured(value);
                    }
                }
            });
            // Returns true only for values the filter matches.
            return true;
        }
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before onCreateDialog builds the dialog to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, StyleIds.styleStart);
        // Kept across configuration changes, so the listener set by the capture still hears the
        // scan or the cancel after a rotation.
        setRetainInstance(true);

        loadConfig();
        // Without a config the filter is built from an empty object, so it is never null when
        // accept runs.
        if (config != null) {
            layoutHelper = new BarcodeFilter(config);
        } else {
            layoutHelper = new BarcodeFilter(new JSONObject());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.captureDialog, container, false);
        surfaceView = rootView.findViewById(IdRes.previewSurface);

        // A retained fragment gets a new view after a rotation; the old view's camera is released.
        if (cameraController != null) {
            cameraController.releaseCamera();
        }
        cameraController = new CameraScanner(getContext(), surfaceView);
        // The camera starts only once the surface exists and stops when it is destroyed; the
        // preview height is recomputed after start and on every surface change.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                CaptureDialogFragment.this.adjustPreviewHeight();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                CaptureDialogFragment.this.cameraController.start(CaptureDialogFragment.this.surfaceView, CaptureDialogFragment.this);
                CaptureDialogFragment.this.adjustPreviewHeight();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                CaptureDialogFragment.this.cameraController.stop();
            }
        });
        // The overlay is added only when config has a "layout" entry; its cell must contain a view
        // tagged "cancel", which is wired to dismiss().
        if (config != null && config.has("layout")) {
            FrameLayout root = rootView.findViewById(IdRes.overlay);
            String layout = config.optJSONObject("layout").optString("cell");
            BindingRegistry bindings = new BindingRegistry(config.optJSONArray("bindings"));
            View layoutView = ActionHandlerProvider.getActionHandler(getContext())
                    .createNamedView(getContext(), root, layout, LayoutRes.cellContainer, bindings, null, null);
            root.addView(layoutView);

            layoutView.findViewWithTag("cancel")
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CaptureDialogFragment.this.dismiss();
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stopped before release; the controller lives from onCreateView until here.
        cameraController.stop();
        cameraController.releaseCamera();
        super.onDestroy();
    }

    public interface Listener {

        void onCaptured(String value);

        void onCancelled();
    }
}
