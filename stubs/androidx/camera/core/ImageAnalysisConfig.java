// Stand-in for androidx.camera.core.ImageAnalysisConfig of CameraX 1.0.0-alpha
// (androidx.camera:camera-core, not served): the configuration of an ImageAnalysis use case.
package androidx.camera.core;

public final class ImageAnalysisConfig {
    private final ImageAnalysis.ImageReaderMode imageReaderMode;

    ImageAnalysisConfig(ImageAnalysis.ImageReaderMode imageReaderMode) {
        this.imageReaderMode = imageReaderMode;
    }

    public static final class Builder {
        private ImageAnalysis.ImageReaderMode imageReaderMode = ImageAnalysis.ImageReaderMode.ACQUIRE_NEXT_IMAGE;

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            this.imageReaderMode = mode;
            return this;
        }

        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig(imageReaderMode);
        }
    }
}
