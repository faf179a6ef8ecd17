package se.lanteno.dynapp.component.media;

import android.content.Context;
import android.net.Uri;

import se.lanteno.dynapp.view.form.result.ActivityResultHelper;

/**
 * A handler is responsible for handling actual capture.
 */
public interface CaptureHandler {

    /**
     * Attaches the capture request and context.
     *
     * @param context a context
     * @param request the request
     */
    void setup(Context context, CaptureRequest request);

    /**
     * Starts the capture.
     *
     * @param requestCode the request code
     * @param listener a listener
     * @see Activity#startActivityForResult(Intent, int)
     */
    void startCapture(int requestCode, ActivityResultHelper.ResultCallback listener);

    /**
     * Processes the result that was produced by calling: {@link #startCapture(int, ActivityResultHelper.ResultCallback)}.
     * The {@code uri} parameter may be null if the user-agent does not accept the
     * output file. Following Android's documentation:
     *
     * <i>Camera apps: ignoring the Intent.EXTRA_OUTPUT value and using the "data" Intent
     * (which is null here) to return an image is permitted but not recommended. See the
     * details in the section above.</i>
     *
     * The output file may be corrupt, incomplete or missing. It is up to the handler
     * to determine if the file is ready for processing.
     *
     * @param uri the URI which was specified when starting the capture, and
     *            may be {@code null}.
     */
    void process(Uri uri);
}
