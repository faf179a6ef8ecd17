// Stand-in for androidx.camera.core.Preview of CameraX 1.0.0-alpha (androidx.camera:camera-core,
// not served): the viewfinder use case. With no camera device the preview output is never
// produced, so the listener is only kept; the torch state is kept as set.
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.util.Size;

public class Preview extends UseCase {
    private final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;
    private boolean torchEnabled;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    public OnPreviewOutputUpdateListener getOnPreviewOutputUpdateListener() {
        return listener;
    }

    public void enableTorch(boolean torch) {
        this.torchEnabled = torch;
    }

    public boolean isTorchOn() {
        return torchEnabled;
    }

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public abstract static class PreviewOutput {
        public abstract SurfaceTexture getSurfaceTexture();

        public abstract Size getTextureSize();

        public abstract int getRotationDegrees();
    }
}
