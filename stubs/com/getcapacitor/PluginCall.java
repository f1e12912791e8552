/*
 * Stand-in for Capacitor's PluginCall (see README): one call from the web page, with its data,
 * that reports what the plugin resolves or rejects to the web side's Receiver.
 */
package com.getcapacitor;

public class PluginCall {
    /** The web side's end of a call. */
    public interface Receiver {
        void resolved(JSObject data);

        void rejected(String message, String code, Exception error);
    }

    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(JSObject data, Receiver receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject result) {
        receiver.resolved(result);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, String code, Exception error) {
        receiver.rejected(message, code, error);
    }
}
