/*
 * Exposes a Capacitor plugin, "VelvetNativePermissions", whose check method reports location,
 * camera, microphone, contacts and notifications as "granted" or "denied" without prompting.
 * Location counts as granted when the app holds either the fine or the coarse permission.
 */
package com.cydenor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VelvetNativePermissions")
public class VelvetNativePermissionsPlugin extends Plugin {
    /**
     * Maps a single permission check to "granted" or "denied"; any result other than
     * PERMISSION_GRANTED reads as "denied".
     */
    private String state(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
    }

    @PluginMethod
    public void check(PluginCall call) {
        JSObject out = new JSObject();
        boolean locationGranted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        out.put("location", locationGranted ? "granted" : "denied");
        out.put("camera", state(Manifest.permission.CAMERA));
        out.put("microphone", state(Manifest.permission.RECORD_AUDIO));
        out.put("contacts", state(Manifest.permission.READ_CONTACTS));
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices always
        // report "granted".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            out.put("notifications", state(Manifest.permission.POST_NOTIFICATIONS));
        } else {
            out.put("notifications", "granted");
        }
        call.resolve(out);
    }
}
