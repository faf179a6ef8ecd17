package se.lanteno.dynapp.cell.dynamic.camera;

import android.graphics.ImageFormat;

import androidx.camera.core.g1;
import androidx.camera.core.w0;

import java.nio.ByteBuffer;

/**
 * Turns YUV_420_888 frames into an NV21-ordered byte buffer for the detector, throttled by
 * wall-clock time.
 */
public final class YuvFrameAnalyzer implements w0.c_2 {

    private final e.f.b.b.k.d.b_2 detector;

    private long lastAnalysisTime;

    public YuvFrameAnalyzer(e.f.b.b.k.d.b_2 detector) {
        this.detector = detector;
    }

    @Override
    public void a(g1 image, int rotationDegrees) {
        long tsLong = System.currentTimeMillis();

        if (tsLong - lastAnalysisTime < 100) { // analyze at most one frame per 100 ms
            return;
        }

        if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer data = toNv21(image);

            e.f.b.b.k.c_2.a frame = new e.f.b.b.k.c_2.a();
            frame.c(data, image.getWidth(), image.getHeight(), 17);
            frame.d(rotationDegrees);
            frame.e(tsLong);

            detector.c(frame.a());

            // The timestamp moves only after a frame is sent, so frames in other formats do not
            // restart the 100 ms window.
            lastAnalysisTime = tsLong;
        }
    }

    public final ByteBuffer toNv21(g1 image) {
        // Luma plane plus half its size for chroma. For example, 640x480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] nv21 = new byte[image.getWidth() * image.getHeight() + image.getWidth() * image.getHeight() / 2];

        int pos;

// A) stride == width is the most simple case
        if (image.i()[0].a() == image.getWidth()) {
            image.i()[0].getBuffer().get(nv21, 0, image.getWidth() * image.getHeight());
            pos = image.getWidth() * image.getHeight();
        }
        else { // B) copy line by line
            // Starts one row stride below zero so the first loop pass reads from offset 0.
            int offset = -image.i()[0].a();
            for (pos = 0; pos < image.getWidth() * image.getHeight(); pos += image.getWidth()) {
                offset += image.i()[0].a();
                // Grab lines but leave out the padding
                image.i()[0].getBuffer().position(offset);
                image.i()[0].getBuffer().get(nv21, pos, image.getWidth());
            }
        }

// Interleaved UV channels
        int uvPos = image.getWidth() * image.getHeight();
        ByteBuffer uBuffer = image.i()[1].getBuffer();
        ByteBuffer vBuffer = image.i()[2].getBuffer();
        if (image.i()[1].b() == 2 && image.i()[1].a() == image.getWidth() && vBuffer.get(1) == uBuffer.get(0)) {
// A) fast route, bytewise copy of the UV plane
            byte savePixel = vBuffer.get(1);
            vBuffer.put(1, (byte) 0);
            if (uBuffer.get(0) == 0) {
                vBuffer.put(1, (byte) 127);
                if (uBuffer.get(0) == 127) {
                    vBuffer.put(1, savePixel);
                    vBuffer.get(nv21, uvPos, image.getWidth() * image.getHeight() / 4);
                    return ByteBuffer.wrap(nv21);
                }
            }

            vBuffer.put(1, savePixel);
        }

        int uPixelStride = image.i()[1].b(); //stride == 1: UV pixels are adjacent
        int uRowStride = image.i()[1].a();

        // Generic path: one V and one U sample per 2x2 block, read at the same offset and written
        // V before U.
        for (int i = 0; i < image.getHeight() / 2; ++i) {
            for (int j = 0; j < image.getWidth() / 2; ++j) {
                int vuPos = j * uPixelStride + i * uRowStride;
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }

        return ByteBuffer.wrap(nv21);
    }

}
