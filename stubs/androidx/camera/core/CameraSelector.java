/*
 * Stand-in for CameraX's CameraSelector (a device that these machines lack; see README): it only
 * names which camera a use case is bound to.
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
