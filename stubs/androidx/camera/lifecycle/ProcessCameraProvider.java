/*
 * Stand-in for CameraX's ProcessCameraProvider, the back camera of the device, which these
 * machines lack (see README). One provider serves the process; an ImageAnalysis bound through it
 * receives the frames that deliverFrame hands in, until it is unbound. No frame arrives while
 * nothing is bound.
 */
package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Future;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private volatile ImageAnalysis bound = null;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public void bindToLifecycle(Activity owner, CameraSelector cameraSelector, ImageAnalysis useCase) {
        bound = useCase;
    }

    public void unbind(ImageAnalysis useCase) {
        if (bound == useCase) bound = null;
    }

    public void unbindAll() {
        bound = null;
    }

    /**
     * The camera delivers one frame to the bound analysis; returns its analyzer's run, or null
     * when nothing is bound.
     */
    public Future<?> deliverFrame(int width, int height, int rotationDegrees) {
        ImageAnalysis analysis = bound;
        if (analysis == null) return null;
        ImageInfo info = () -> rotationDegrees;
        return analysis.deliver(new ImageProxy() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public ImageInfo getImageInfo() {
                return info;
            }

            @Override
            public void close() {}
        });
    }
}
