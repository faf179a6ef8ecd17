/*
 * Supplies a permission-checked camera component whose handler is a BarcodeCapture, so "camera"
 * actions can open the in-app scanner for barcode requests. The private constructor leaves the
 * factory as the only way to build one.
 */
package se.lanteno.dynapp.component.media.camera;

import android.content.Context;

import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.media.CaptureHandler;

public class DialogCameraComponent extends PermissionCameraComponent {

    private DialogCameraComponent(Context context, CaptureHandler handler) {
        super(context, handler);
    }

    public static class DialogCameraFactory implements ComponentFactory<ActionComponent> {
        @Override
        public ActionComponent create(Context context) {
            return new DialogCameraComponent(context, new BarcodeCapture());
        }

        @Override
        public String name() {
            return "camera";
        }
    }
}
