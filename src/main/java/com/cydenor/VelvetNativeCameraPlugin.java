/*
 * Exposes a Capacitor plugin, "VelvetNativeCamera", that binds a CameraX ImageAnalysis use case on
 * the back camera to the activity lifecycle. It records only frame metadata (count, time, size and
 * rotation) and closes each frame at once. startAnalysis and stopAnalysis move to the UI thread.
 * The analyzer writes the volatile fields on a single background thread, and getStatus reads them
 * through statusObject. Frames are counted only after startAnalysis has bound the use case.
 */
package com.cydenor;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "VelvetNativeCamera")
public class VelvetNativeCameraPlugin extends Plugin {
    /**
     * The single thread runs all analyzer callbacks one at a time, so frameCount++ is never run
     * concurrently.
     */
    private final ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
    private volatile ProcessCameraProvider cameraProvider = null;
    private volatile ImageAnalysis imageAnalysis = null;
    /**
     * These fields are volatile because the analyzer thread and the main thread write them while
     * plugin calls read them.
     */
    private volatile boolean active = false;
    private volatile long frameCount = 0;
    private volatile long lastFrameAt = 0;
    private volatile int lastWidth = 0;
    private volatile int lastHeight = 0;
    private volatile int lastRotation = 0;
    private volatile String lastError = "";

    /**
     * Each field is read on its own, so a frame can land between reads; the count may then not
     * match the size. rawFramesRetained and previewEnabled are always false because no frame is
     * kept and no preview is bound.
     */
    private JSObject statusObject() {
        JSObject out = new JSObject();
        out.put("available", true);
        out.put("native", true);
        out.put("backend", "CameraX");
        out.put("active", active);
        out.put("frameCount", frameCount);
        out.put("lastFrameAt", lastFrameAt);
        out.put("width", lastWidth);
        out.put("height", lastHeight);
        out.put("rotationDegrees", lastRotation);
        out.put("lastError", lastError);
        out.put("rawFramesRetained", false);
        out.put("previewEnabled", false);
        out.put("foundation", "R1A");
        return out;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(statusObject());
    }

    @PluginMethod
    public void startAnalysis(PluginCall call) {
        // Checks the camera permission but never requests it; without the permission the call is
        // rejected with "camera_permission_required".
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            call.reject("camera_permission_required");
            return;
        }
        // While active, a repeat call returns the current status and does not rebind.
        if (active) {
            call.resolve(statusObject());
            return;
        }
        getActivity().runOnUiThread(() -> {
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getContext());
            // The listener runs on the main executor, so binding happens on the main thread as
            // CameraX requires.
            future.addListener(() -> {
                try {
                    ProcessCameraProvider provider = future.get();
                    ImageAnalysis analysis = new ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();
                    analysis.setAnalyzer(analysisExecutor, image -> {
                        try {
                            frameCount++;
                            lastFrameAt = System.currentTimeMillis();
                            lastWidth = image.getWidth();
                            lastHeight = image.getHeight();
                            lastRotation = image.getImageInfo().getRotationDegrees();
                        } finally {
                            // The image is closed in finally, even if a getter throws. An unclosed
                            // image stops CameraX from delivering the next frame.
                            image.close();
                        }
                    });
                    // unbindAll clears every use case bound through this provider, so this
                    // analysis becomes the only bound one.
                    provider.unbindAll();
                    provider.bindToLifecycle(getActivity(), CameraSelector.DEFAULT_BACK_CAMERA, analysis);
                    cameraProvider = provider;
                    imageAnalysis = analysis;
                    // active is set and lastError cleared only after binding succeeds.
                    active = true;
                    lastError = "";
                    call.resolve(statusObject());
                } catch (Exception error) {
                    active = false;
                    // Formats the error as "SimpleName:message"; a null message gives, for
                    // example, "IllegalStateException:null".
                    lastError = error.getClass().getSimpleName() + ":" + error.getMessage();
                    call.reject("native_camera_start_failed", lastError, error);
                }
            }, ContextCompat.getMainExecutor(getContext()));
        });
    }

    @PluginMethod
    public void stopAnalysis(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                ProcessCameraProvider provider = cameraProvider;
                ImageAnalysis analysis = imageAnalysis;
                // If analysis never started, nothing is unbound, but the call still resolves with
                // active false.
                if (provider != null && analysis != null) {
                    provider.unbind(analysis);
                }
                imageAnalysis = null;
                active = false;
                call.resolve(statusObject());
            } catch (Exception error) {
                lastError = error.getClass().getSimpleName() + ":" + error.getMessage();
                call.reject("native_camera_stop_failed", lastError, error);
            }
        });
    }
}
