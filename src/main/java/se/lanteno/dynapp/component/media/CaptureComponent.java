package se.lanteno.dynapp.component.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.AbstractComponent;
import se.lanteno.dynapp.component.ComponentStateException;
import se.lanteno.dynapp.view.form.result.ActivityResultHelper;

/**
 * The CaptureComponent extends the {@link AbstractComponent}
 * and starts capture activities.
 */
public abstract class CaptureComponent
        extends AbstractComponent
        implements ActivityResultHelper.ResultCallback {

    private static final String TAG = "c";

    /**
     * The request code that is used for the capture intent.
     */
    private final static int REQUEST_CODE = 3745;

    /**
     * The handler that performs the actual capture.
     */
    private final CaptureHandler handler;

    /**
     * Constructs the capture component.
     *
     * @param context the context
     */
    public CaptureComponent(Context context, CaptureHandler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    public boolean handleAction(Context context, Action action) {
        try {

            // parseRequest throws ComponentStateException for a null or empty parameter, which
            // ends handling with false.
            final CaptureRequest request =
                    CaptureRequest.parseRequest(
                            action.getParameter(),
                            action.getConfiguration());

            // The handler is set up before the action check, so it holds the latest request even
            // when no capture starts.
            handler.setup(context, request);
            if (request.getAction() == RequestAction.START) {
                handler.startCapture(REQUEST_CODE, this);
                return true;
            } else {
                Log.w(TAG, "Unexpected request " + request);
                return false;
            }
        } catch (ComponentStateException e) {
            Log.e(TAG, "Could not resolve request: " + action.getParameter(), e);
            return false;
        }
    }

    @Override
    public void onResult(int requestCode, int responseCode, Intent intent) {
        // Other request codes and cancelled captures are ignored: process is never called and no
        // status is reported for them.
        if (requestCode == REQUEST_CODE && responseCode == Activity.RESULT_OK) {
            // The capture app may return a URI as the intent data;
            // otherwise null is passed on to the handler.
            Uri uri = intent != null ? intent.getData() : null;
            handler.process(uri);
        }
    }
}
