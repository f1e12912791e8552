/*
 * Stand-in for Capacitor's Bridge, the web-to-native bridge that hosts the plugins (see README).
 * It holds the WebView and one instance of each registered plugin, and callPluginMethod is the way
 * in that the web page uses: it runs the plugin's @PluginMethod of that name with a PluginCall that
 * reports back to the web side.
 */
package com.getcapacitor;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        webView = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.load(activity);
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + name, e);
            }
            Log.i("Capacitor", "Registered plugin " + name);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    public void callPluginMethod(String pluginName, String methodName, JSObject data, PluginCall.Receiver receiver) {
        PluginCall call = new PluginCall(data, receiver);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        try {
            method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ignored) {
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause()), null, e);
        }
    }
}
