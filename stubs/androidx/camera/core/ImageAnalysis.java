/*
 * Stand-in for CameraX's ImageAnalysis use case (see README): it holds the analyzer, and the
 * executor it runs on, that ProcessCameraProvider hands each frame to while the use case is bound.
 */
package androidx.camera.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {}

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * The stand-in camera's way to hand in a frame: runs the analyzer on its executor and returns
     * the run, or null while no analyzer is set.
     */
    public Future<?> deliver(ImageProxy frame) {
        if (analyzer == null) return null;
        Analyzer target = analyzer;
        FutureTask<Void> run = new FutureTask<>(() -> target.analyze(frame), null);
        executor.execute(run);
        return run;
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
