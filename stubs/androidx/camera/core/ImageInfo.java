/*
 * Stand-in for CameraX's ImageInfo (see README): the metadata of one camera frame.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
