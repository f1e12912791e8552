/*
 * Tests the VelvetNativeCamera plugin through the bridge against the single process-wide
 * ProcessCameraProvider, whose deliverFrame hands a frame to whatever ImageAnalysis is bound. Each
 * test starts a fresh activity and grants CAMERA when it needs analysis. It then calls
 * startAnalysis, pushes frames, and reads the counters back through getStatus or the start and
 * stop results. Waiting on the future that deliverFrame returns makes the analyzer's run finish
 * before the status is read, whatever executor the plugin gave it.
 */
package com.cydenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VelvetNativeCameraPluginTest {
    private static final String CAMERA = "VelvetNativeCamera";
    private MainActivity activity;
    /**
     * getInstance hands out one shared provider, so this is the same object the plugin binds its
     * analysis to.
     */
    private ProcessCameraProvider camera;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        camera = ProcessCameraProvider.getInstance(activity).get();
    }

    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private JSObject status() {
        return WebSide.call(activity, CAMERA, "getStatus").result();
    }

    @Test
    public void getStatusReportsTheIdleCamera() throws Exception {
        JSObject status = status();
        // A plugin that has not been touched reports inactive, with zero counters and an empty
        // lastError.
        assertFalse(status.getBoolean("active"));
        assertEquals(0, status.getLong("frameCount"));
        assertEquals(0, status.getLong("lastFrameAt"));
        assertEquals("CameraX", status.getString("backend"));
        assertEquals("", status.getString("lastError"));
    }

    @Test
    public void startAnalysisCountsFramesFromTheBackCamera() throws Exception {
        grantCamera();
        assertTrue(WebSide.call(activity, CAMERA, "startAnalysis").result().getBoolean("active"));

        // deliverFrame returns null when nothing is bound, so get would fail here unless
        // startAnalysis bound an analysis; get waits up to five seconds for the analyzer to run.
        camera.deliverFrame(640, 480, 90).get(5, TimeUnit.SECONDS);

        JSObject status = status();
        assertEquals(1, status.getLong("frameCount"));
        // lastFrameAt is only checked to be positive; width, height and rotation must echo the
        // frame, here 640, 480 and 90.
        assertTrue(status.getLong("lastFrameAt") > 0);
        assertEquals(640, status.getInt("width"));
        assertEquals(480, status.getInt("height"));
        assertEquals(90, status.getInt("rotationDegrees"));
    }

    @Test
    public void startAnalysisNeedsCameraPermissionAndRepeatsReturnTheStatus() throws Exception {
        // Without CAMERA the call is rejected with exactly this one message.
        assertEquals(List.of("camera_permission_required"), WebSide.call(activity, CAMERA, "startAnalysis").rejected);

        grantCamera();
        WebSide.call(activity, CAMERA, "startAnalysis");
        camera.deliverFrame(320, 240, 0).get(5, TimeUnit.SECONDS);
        // A repeated startAnalysis resolves with the current status instead of resetting it: the
        // one frame delivered earlier is still counted.
        JSObject repeat = WebSide.call(activity, CAMERA, "startAnalysis").result();
        assertTrue(repeat.getBoolean("active"));
        assertEquals(1, repeat.getLong("frameCount"));
    }

    @Test
    public void stopAnalysisUnbindsAndFramesStopCounting() throws Exception {
        // Stopping with nothing running still resolves, with active false.
        assertFalse(WebSide.call(activity, CAMERA, "stopAnalysis").result().getBoolean("active"));

        grantCamera();
        WebSide.call(activity, CAMERA, "startAnalysis");
        camera.deliverFrame(640, 480, 0).get(5, TimeUnit.SECONDS);
        assertFalse(WebSide.call(activity, CAMERA, "stopAnalysis").result().getBoolean("active"));

        // After stop nothing is bound, so deliverFrame returns null and the count stays at the one
        // earlier frame.
        assertNull(camera.deliverFrame(640, 480, 0));
        assertEquals(1, status().getLong("frameCount"));
    }
}
