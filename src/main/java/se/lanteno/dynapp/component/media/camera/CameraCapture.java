/*
 * Carries out image and video capture through the device camera app and reports the outcome on an
 * application-scoped status channel keyed by the request id. setup must run first, since every
 * other method reads the stored context and request. startCapture builds an intent around a fresh
 * output file. process later reports that file: after a fixed delay for video, or for images after
 * a readiness check, a scaling step and a save, each handing over to the next by a listener
 * callback.
 */
package se.lanteno.dynapp.component.media.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;

import se.lanteno.dynapp.StringIds;
import se.lanteno.dynapp.component.StatusStore;
import se.lanteno.dynapp.component.media.CaptureHandler;
import se.lanteno.dynapp.component.media.CaptureRequest;
import se.lanteno.dynapp.component.media.MediaType;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.view.image.BitmapScaleTask;
import se.lanteno.dynapp.view.image.FileReadyTask;
import se.lanteno.dynapp.view.image.ImageFiles;
import se.lanteno.dynapp.view.form.result.ActivityResultHelper;

public class CameraCapture
        implements CaptureHandler,
        FileReadyTask.ReadyListener,
        BitmapScaleTask.ScaleListener {

    private static final String TAG = "b";

    /**
     * Created in process and read again by the delayed video task and by onScaled, so those report
     * on the channel of the latest process call.
     */
    private StatusStore eventChannel;
    private CaptureRequest request;
    private Context context;
    /**
     * File URI of the capture target, set when the intent is built; it is the value the status
     * channel finally reports.
     */
    private Uri outputUri;

    private void configureIntent(Intent intent) throws IOException {
        attachOutputFile(intent);
        if (request.getType() == MediaType.VIDEO) {
            applyVideoExtras(intent);
        }
    }

    /**
     * The camera app is given a FileProvider content URI with read and write grants, because
     * another app cannot be handed a raw file URI, while this class keeps the file URI for its own
     * reading and saving.
     */
    private void attachOutputFile(Intent intent)
            throws IOException {
        // First create a temporary file.
        File file = File.createTempFile("tmp_media-",
                getFileExtension(request.getType()),
                context.getExternalCacheDir());

        // The File will be turned into a FileUri and then into
        // a ContentUri, before it is attached as an extra in the
        // intent, and will be send to the capture application.
        outputUri = Uri.fromFile(file);

        Uri contentUri = FileProvider.getUriForFile(context,
                context.getPackageName() + context.getString(StringIds.fileProviderSuffix),
                file);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);

        // READ and WRITE is granted for the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private void applyVideoExtras(Intent intent) {
        // With the default length of 600 the recording stops after ten minutes; a quality of 30
        // counts as low and sends 0, and 40 or more sends 1 for high quality.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, request.getMaxLength());
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, request.isLowQuality() ? 0 : 1);
    }

    private Intent createCaptureIntent(CaptureRequest request) {
        // Create the intent that triggers the capture
        // Check if there is a camera app on the device
        Intent intent = new Intent(getCaptureAction(request.getType()));
        // Returns null when no app handles the action or the temp file cannot be created;
        // startCapture then only logs an error.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                configureIntent(intent);
                return intent;
            } catch (IOException e) {
                Log.d(TAG, "Could not create file", e);
            }
        }
        return null;
    }

    private String getCaptureAction(MediaType type) {
        return type == MediaType.VIDEO ? MediaStore.ACTION_VIDEO_CAPTURE :
                MediaStore.ACTION_IMAGE_CAPTURE;
    }

    private String getFileExtension(MediaType type) {
        return type == MediaType.VIDEO ? ".3gp" : ".jpg";
    }

    @Override
    public void startCapture(int requestCode, ActivityResultHelper.ResultCallback listener) {
        Intent intent = createCaptureIntent(request);
        // Launching needs a FragmentActivity; with any other context nothing starts and no status
        // is written.
        if (intent != null && context instanceof FragmentActivity) {
            ActivityResultHelper.launchWithMode(
                    (FragmentActivity) context,
                    intent,
                    requestCode,
                    listener,
                    true);
        } else {
            Log.e(TAG, "Failed to launch camera.");
        }
    }

    @Override
    public void setup(Context context, CaptureRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void onScaled(Bitmap bitmap) {
        // The scaled bitmap is written to outputUri at the request's quality; only a successful
        // save publishes the URI with success, otherwise the status becomes error.
        if (ImageFiles.saveBitmap(bitmap, request.getQuality(), outputUri)) {
            eventChannel.setValue(outputUri.toString());
            eventChannel.setStatus("success");
        } else {
            eventChannel.setStatus("error");
        }
    }

    @Override
    public void process(Uri uri) {
        eventChannel = new StatusStore(context, Scope.APPLICATION, "event:camera/" + request.getRequestId());
        eventChannel.setStatus("active");

        if (request.getType() == MediaType.VIDEO) {
            // The video file may not be complete yet, so wait
            // a short duration before reporting it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    eventChannel.setValue(outputUri.toString());
                    eventChannel.setStatus("success");
                }
            }, 1200);
        } else {
            // Check if the file is ready.
            FileReadyTask task = new FileReadyTask(this);
            // The readiness check calls onReady, which scales the bitmap and calls onScaled to
            // save it and report.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, outputUri);
        }
    }

    @Override
    public void onReady(Uri uri) {
        // Scale the ready image down to the requested maximum size.
        BitmapScaleTask task = new BitmapScaleTask(context, this, request.getMaxSize());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
    }

    protected Context getContext() {
        return context;
    }

    protected CaptureRequest getRequest() {
        return request;
    }
}
