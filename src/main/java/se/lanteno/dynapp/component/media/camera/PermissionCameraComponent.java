/*
 * Puts a CAMERA permission check in front of the capture flow. The action is parsed and started
 * only after the permission is granted. The handler is a plain CameraCapture unless a subclass
 * passes another.
 */
package se.lanteno.dynapp.component.media.camera;

import android.Manifest;
import android.content.Context;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.media.CaptureComponent;
import se.lanteno.dynapp.component.media.CaptureHandler;
import se.lanteno.dynapp.permission.PermissionListenerBase;

public class PermissionCameraComponent extends CaptureComponent {
    protected PermissionCameraComponent(Context context, CaptureHandler handler) {
        super(context, handler);
    }

    @Override
    public boolean handleAction(final Context context, final Action action) {
        Dexter.withContext(context).withPermission(
                Manifest.permission.CAMERA).withListener(new PermissionListenerBase(
                        context, Manifest.permission.CAMERA) {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        PermissionCameraComponent.super.handleAction(context, action);
                    }
                }).check();
        // True is returned at once, before the permission result is known, and the inner
        // handleAction result is dropped. A denied permission or a bad request still reports the
        // action as handled.
        return true;
    }

    public static class PermissionCameraFactory implements ComponentFactory<ActionComponent> {
        @Override
        public ActionComponent create(Context context) {
            return new PermissionCameraComponent(context, new CameraCapture());
        }

        @Override
        public String name() {
            return "camera";
        }
    }
}
