package com.cydenor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

/** The web page's end of the bridge: one call into a plugin, recording what comes back. */
final class WebSide implements PluginCall.Receiver {
    final List<JSObject> resolved = new ArrayList<>();
    final List<String> rejected = new ArrayList<>();

    /** Calls plugin.method(data) as the page does, then lets the main looper run. */
    static WebSide call(MainActivity activity, String plugin, String method, JSObject data) {
        WebSide side = new WebSide();
        activity.getBridge().callPluginMethod(plugin, method, data, side);
        shadowOf(Looper.getMainLooper()).idle();
        return side;
    }

    static WebSide call(MainActivity activity, String plugin, String method) {
        return call(activity, plugin, method, new JSObject());
    }

    /** Adds a listener for eventName; each event arrives in resolved. */
    static WebSide listen(MainActivity activity, String plugin, String eventName) {
        return call(activity, plugin, "addListener", new JSObject().put("eventName", eventName));
    }

    JSObject result() {
        if (resolved.isEmpty()) throw new AssertionError("not resolved; rejected " + rejected);
        return resolved.get(0);
    }

    @Override
    public void resolved(JSObject data) {
        resolved.add(data);
    }

    @Override
    public void rejected(String message, String code, Exception error) {
        rejected.add(message);
    }
}
