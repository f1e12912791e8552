/*
 * Implements WakeProvider as one that is never ready or listening, names no microphone owner and
 * gives "provider_not_installed" as its reason. start always throws, so callers must check isReady
 * first, and stop does nothing.
 */
package com.cydenor;

public final class NoopWakeProvider implements WakeProvider {
    @Override
    public String getName() {
        return "none";
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isListening() {
        return false;
    }

    @Override
    public String getMicrophoneOwner() {
        return "none";
    }

    @Override
    public String getUnavailableReason() {
        return "provider_not_installed";
    }

    @Override
    public void start(Listener listener) {
        throw new IllegalStateException("provider_not_installed");
    }

    @Override
    public void stop() {
        // No active wake provider to stop.
    }
}
