// Stand-in for androidx.camera.core.PreviewConfig of CameraX 1.0.0-alpha (androidx.camera:camera-core,
// not served): the configuration of a Preview use case.
package androidx.camera.core;

import android.util.Size;

public final class PreviewConfig {
    private final Size targetResolution;

    PreviewConfig(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public static final class Builder {
        private Size targetResolution;

        public Builder setTargetResolution(Size resolution) {
            this.targetResolution = resolution;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(targetResolution);
        }
    }
}
