/*
 * Stand-in for CameraX's ImageProxy (see README): one camera frame, closed by its analyzer.
 */
package androidx.camera.core;

public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    @Override
    void close();
}
