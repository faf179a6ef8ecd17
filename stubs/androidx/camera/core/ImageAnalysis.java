// Stand-in for androidx.camera.core.ImageAnalysis of CameraX 1.0.0-alpha (androidx.camera:camera-core,
// not served): the use case that hands camera frames to an analyzer. With no camera device no
// frame arrives; the analyzer and its executor are kept.
package androidx.camera.core;

import java.util.concurrent.Executor;

public class ImageAnalysis extends UseCase {
    private final ImageAnalysisConfig config;
    private Executor executor;
    private Analyzer analyzer;

    public ImageAnalysis(ImageAnalysisConfig config) {
        this.config = config;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public enum ImageReaderMode {
        ACQUIRE_LATEST_IMAGE,
        ACQUIRE_NEXT_IMAGE
    }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }
}
