/*
 * Registers a capture component under the name "gallery". The constructor is private, so the
 * factory is the only way to build one, and it pairs each component with its own GalleryPicker.
 */
package se.lanteno.dynapp.component.gallery;

import android.content.Context;

import se.lanteno.dynapp.component.ActionComponent;
import se.lanteno.dynapp.component.ComponentFactory;
import se.lanteno.dynapp.component.media.CaptureComponent;
import se.lanteno.dynapp.component.media.CaptureHandler;

public class GalleryComponent extends CaptureComponent {

    private GalleryComponent(Context context, CaptureHandler captureHandler) {
        super(context, captureHandler);
    }

    public static class GalleryComponentFactory implements ComponentFactory<ActionComponent> {
        @Override
        public ActionComponent create(Context context) {
            return new GalleryComponent(context, new GalleryPicker());
        }

        @Override
        public String name() {
            return "gallery";
        }
    }
}
