/*
 * Lets the user pick an image or video through the system content chooser and reports the result
 * through a status store keyed by the request id. setup must run first, because startCapture,
 * process and onScaled all read the stored context and config. process marks the request active.
 * It then either passes a video URI on after a delay, or scales an image in the background;
 * onScaled then writes the scaled image to a temporary JPEG and reports its file URI, or reports
 * an error.
 */
package se.lanteno.dynapp.component.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;

import se.lanteno.dynapp.component.StatusStore;
import se.lanteno.dynapp.component.media.CaptureHandler;
import se.lanteno.dynapp.component.media.CaptureRequest;
import se.lanteno.dynapp.component.media.MediaType;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.view.image.BitmapScaleTask;
import se.lanteno.dynapp.view.image.ImageFiles;
import se.lanteno.dynapp.view.form.result.ActivityResultHelper;

public class GalleryPicker implements CaptureHandler, BitmapScaleTask.ScaleListener {
    private static final String TAG = "a";

    private Context context;
    private CaptureRequest config;

    /**
     * Only a VIDEO request narrows the chooser to videos; every other media type asks for images.
     */
    private String getMimeType() {
        return config.getType() == MediaType.VIDEO ? "video/*" : "image/*";
    }

    @Override
    public void startCapture(int requestCode, ActivityResultHelper.ResultCallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(getMimeType());

        // When no installed app handles the type, nothing is launched and only a log entry is
        // written.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // The context given to setup must be a FragmentActivity, or this cast throws
            // ClassCastException.
            ActivityResultHelper.launch(((FragmentActivity) context), intent, requestCode, callback);
        } else {
            Log.e(TAG, "Failed to launch gallery.");
        }
    }

    @Override
    public void setup(Context context, CaptureRequest config) {
        this.context = context;
        this.config = config;
    }

    private StatusStore eventSender;

    @Override
    public void onScaled(Bitmap bitmap) {
        try {
            Uri tmpUri = Uri.fromFile(File.createTempFile("tmp_media-", ".jpg", context.getExternalCacheDir()));

            if (ImageFiles.saveBitmap(bitmap, config.getQuality(), tmpUri)) {
                eventSender.setValue(tmpUri.toString());
                eventSender.setStatus("success");
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to create file to store bitmap.", e);
        }

        // Reached both when saving the bitmap fails and when the temporary file cannot be created.
        eventSender.setStatus("error");
    }

    @Override
    public void process(final Uri uri) {
        eventSender = new StatusStore(context, Scope.APPLICATION, "event:gallery/" + config.getRequestId());
        eventSender.setStatus("active");

        // Videos are neither copied nor scaled: the picked URI itself becomes the value, posted on
        // the main thread after 1200 ms.
        if (config.getType() == MediaType.VIDEO) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            eventSender.setValue(uri.toString());
                            eventSender.setStatus("success");
                        }
                    }, 1200);
        } else {
            // Images are scaled off the main thread to at most the configured size, and the result
            // arrives through onScaled because this picker is the scale listener.
            new BitmapScaleTask(context, this, config.getMaxSize())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        }
    }
}
