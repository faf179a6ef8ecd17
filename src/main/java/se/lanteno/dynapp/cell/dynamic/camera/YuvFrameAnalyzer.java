/*
 * Feeds camera frames to a barcode detector, dropping any frame that arrives within 100 ms of the
 * last one sent. YUV_420_888 frames are converted into an NV21 byte array and wrapped in a Vision
 * Frame. The conversion copies the luma plane, then writes interleaved V and U bytes.
 */
package se.lanteno.dynapp.cell.dynamic.camera;

import android.graphics.ImageFormat;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;

public final class YuvFrameAnalyzer implements ImageAnalysis.Analyzer {

    private final BarcodeDetector detector;

    private long lastAnalysisTime;

    public YuvFrameAnalyzer(BarcodeDetector detector) {
        this.detector = detector;
    }

    @Override
    public void analyze(ImageProxy image, int rotationDegrees) {
        long tsLong = System.currentTimeMillis();

        // lastAnalysisTime starts at 0, so the first frame always passes. It is updated only after
        // a frame is sent, so frames in other formats do not hold back the next one.
        if (tsLong - lastAnalysisTime < 100) { // analyze at most one frame per 100 ms
            return;
        }

        if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer data = toNv21(image);

            Frame.Builder frame = new Frame.Builder();
            frame.setImageData(data, image.getWidth(), image.getHeight(), 17);
            frame.setRotation(rotationDegrees);
            frame.setTimestampMillis(tsLong);

            detector.receiveFrame(frame.build());

            lastAnalysisTime = tsLong;
        }
    }

    public final ByteBuffer toNv21(ImageProxy image) {
        // Sized for full-resolution luma plus half as many chroma bytes; for example, 640x480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[image.getWidth() * image.getHeight() + image.getWidth() * image.getHeight() / 2];

        int pos;

// A) stride == width is the most simple case
        if (image.getPlanes()[0].getRowStride() == image.getWidth()) {
            image.getPlanes()[0].getBuffer().get(nv21, 0, image.getWidth() * image.getHeight());
            pos = image.getWidth() * image.getHeight();
        }
        else { // B) copy line by line
            // The offset starts one row stride back so the first addition makes it 0. Each row
            // reads width bytes at row * rowStride; for example, width 640 with stride 704 skips
            // 64 padding bytes per row. pos ends at width * height.
            int offset = -image.getPlanes()[0].getRowStride();
            for (pos = 0; pos < image.getWidth() * image.getHeight(); pos += image.getWidth()) {
                offset += image.getPlanes()[0].getRowStride();
                // Grab lines but leave out the padding
                image.getPlanes()[0].getBuffer().position(offset);
                image.getPlanes()[0].getBuffer().get(nv21, pos, image.getWidth());
            }
        }

// Interleaved UV channels
        int uvPos = image.getWidth() * image.getHeight();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        // Here the V buffer looks like the U buffer shifted by one byte. Writing 0 and then 127
        // into V and reading each back through U confirms that both share memory. Only then is the
        // whole VU run copied in one call, with the final U byte taken from the U buffer.
        if (image.getPlanes()[1].getPixelStride() == 2 && image.getPlanes()[1].getRowStride() == image.getWidth() && vBuffer.get(1) == uBuffer.get(0)) {
// A) fast route, bytewise copy of the UV plane
            byte savePixel = vBuffer.get(1);
            vBuffer.put(1, (byte) 0);
            if (uBuffer.get(0) == 0) {
                vBuffer.put(1, (byte) 127);
                if (uBuffer.get(0) == 127) {
                    vBuffer.put(1, savePixel);
                    vBuffer.get(nv21, uvPos, image.getWidth() * image.getHeight() / 2 - 1);
                    nv21[uvPos + image.getWidth() * image.getHeight() / 2 - 1] = uBuffer.get(image.getWidth() * image.getHeight() / 2 - 2);
                    return ByteBuffer.wrap(nv21);
                }
            }

            // Restores the probed byte when the check failed, leaving the camera buffer as it was.
            vBuffer.put(1, savePixel);
        }

        // On the general path, the U plane's strides index both planes, so V must have the same
        // layout. Each 2x2 block writes its V byte and then its U byte, which is the NV21 order.
        int uPixelStride = image.getPlanes()[1].getPixelStride(); //stride == 1: UV pixels are adjacent
        int uRowStride = image.getPlanes()[1].getRowStride();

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
