// Stand-in for androidx.camera.core.ImageProxy of CameraX 1.0.0-alpha (androidx.camera:camera-core,
// not served): a camera frame with its planes.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy {
    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
