/*
 * Adds an in-app barcode scanner to the camera capture. Barcode requests from a FragmentActivity
 * open a scanner dialog, and all other requests take the camera intent path of CameraCapture. The
 * dialog reports back through onCaptured or onCancelled, which write the outcome under the same
 * status key that CameraCapture uses, so listeners see both paths alike.
 */
package se.lanteno.dynapp.component.media.camera;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import se.lanteno.dynapp.component.StatusStore;
import se.lanteno.dynapp.component.media.MediaType;
import se.lanteno.dynapp.event.Scope;
import se.lanteno.dynapp.view.form.result.ActivityResultHelper;

public class BarcodeCapture extends CameraCapture
        implements CaptureDialogFragment.Listener {

    /**
     * Any dialog still under the "dialog" tag is removed in the same transaction, so only one
     * scanner is shown; the request's source string becomes the dialog's configuration key.
     */
    private void showScannerDialog() {
        FragmentActivity activity = (FragmentActivity) getContext();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        CaptureDialogFragment dialog = CaptureDialogFragment.newInstance(getRequest().getSource());
        dialog.setListener(this);
        if (dialog != null) {
            dialog.show(ft, "dialog");
        }
    }

    /**
     * In the dialog path the request code and listener go unused; the result arrives through the
     * Listener methods instead.
     */
    @Override
    public void startCapture(int requestCode, ActivityResultHelper.ResultCallback listener) {
        if (getRequest().getType() == MediaType.BARCODE &&
                getContext() instanceof FragmentActivity) {
            showScannerDialog();
        } else {
            super.startCapture(requestCode, listener);
        }
    }

    @Override
    public void onCaptured(String value) {
        StatusStore channel = new StatusStore(getContext(), Scope.APPLICATION, "event:camera/" + getRequest().getRequestId());
        channel.setStatus("active");
        channel.setValue(value);
        channel.setStatus("success");
    }

    @Override
    public void onCancelled() {
        StatusStore channel = new StatusStore(getContext(), Scope.APPLICATION, "event:camera/" + getRequest().getRequestId());
        channel.setStatus("error");
    }
}
