// Stand-in for androidx.camera.core.CameraX of CameraX 1.0.0-alpha (androidx.camera:camera-core,
// not served): binds use cases to a lifecycle. There is no camera device here, so bound use cases
// are only kept in a list and never receive frames.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CameraX {
    private static final List<UseCase> bound = new ArrayList<>();

    private CameraX() {
    }

    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, UseCase... useCases) {
        for (UseCase useCase : Arrays.asList(useCases)) {
            if (useCase != null) {
                bound.add(useCase);
            }
        }
    }

    public static void unbindAll() {
        bound.clear();
    }
}
