/*
 * Stand-in for Capacitor's Plugin base class (see README). The bridge hands each plugin its
 * activity. addListener is the call by which the web page listens for an event: the call is kept,
 * and notifyListeners resolves every call kept for that event name with the event's data.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private Activity activity;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    void load(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", null);
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
    }

    /** Called when the activity that hosts the bridge is destroyed. */
    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
            call.resolve(data);
        }
    }
}
