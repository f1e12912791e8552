/*
 * Defines the wake detector contract that the plugin reads for status and drives through start and
 * stop, which may throw; detections and errors come back through Listener.
 */
package com.cydenor;

/**
 * Native contract for a "Hey Velvet" wake detector.
 */
public interface WakeProvider {
    String getName();

    String getMicrophoneOwner();

    boolean isReady();

    boolean isListening();

    String getUnavailableReason();

    void start(Listener listener) throws Exception;

    void stop() throws Exception;

    interface Listener {
        void onWakeDetected(long timestampMs);
        void onError(String code, String message);
    }
}
