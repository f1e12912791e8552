/*
 * Hosts the Capacitor bridge and wires the web app to native features. onCreate registers three
 * native plugins, asks for location, camera, microphone and notification permissions at start-up,
 * and installs a WebChromeClient that answers web-side media and geolocation requests only for
 * https pages on cydenor.com. Links that open the activity, at launch through getIntent or
 * later through onNewIntent, pass through handleCydeNorAppLink, which loads only https
 * cydenor.com URLs under /vw into the WebView.
 */
package com.cydenor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Request code that tags the start-up permission request.
     */
    private static final int REQ_PERMS = 777;

    private void handleCydeNorAppLink(Intent intent) {
        if (intent == null || intent.getData() == null || bridge == null) return;

        Uri data = intent.getData();
        String scheme = data.getScheme();
        String host = data.getHost();
        String path = data.getPath();

        if (!"https".equalsIgnoreCase(scheme)) return;
        if (!"cydenor.com".equalsIgnoreCase(host)) return;
        // The path must equal "/vw" or start with "/vw/", so the slash keeps paths such as
        // "/vwextra" out.
        if (path == null || (!path.equals("/vw") && !path.startsWith("/vw/"))) return;

        // Load the app inside the Capacitor WebView instead of handing the URL
        // to an external browser.
        final String target = data.toString();
        // post queues the load on the WebView's own thread, so this method can run from any intent
        // callback.
        bridge.getWebView().post(() -> bridge.getWebView().loadUrl(target));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that picks them
        // up; bridge is used only after that call.
        registerPlugin(VelvetNativeVoicePlugin.class);
        registerPlugin(VelvetNativeCameraPlugin.class);
        registerPlugin(VelvetNativePermissionsPlugin.class);
        super.onCreate(savedInstanceState);

        // Request permissions up-front
        requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS
        }, REQ_PERMS);

        // Enable geolocation in the WebView
        bridge.getWebView().getSettings().setGeolocationEnabled(true);

        bridge.getWebView().setWebChromeClient(new WebChromeClient() {

            // Permission Handling (camera, microphone, etc.)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The grant or deny runs on the UI thread.
                runOnUiThread(() -> {
                    // Grant the requested resources only to the app's own origin
                    Uri requestOrigin = request.getOrigin();
                    // Only the scheme and host are compared, so any port or path on https
                    // cydenor.com passes, while subdomains and http do not.
                    boolean isAppOrigin = requestOrigin != null
                            && "https".equalsIgnoreCase(requestOrigin.getScheme())
                            && "cydenor.com".equalsIgnoreCase(requestOrigin.getHost());
                    if (isAppOrigin) {
                        // Grants every resource the page asked for in one call, such as camera and
                        // microphone together.
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                });
            }

            // JS geolocation prompt bridging
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                runOnUiThread(() -> {
                    // Starts false, so an origin that fails to parse or does not match is denied.
                    boolean isTrustedOrigin = false;
                    try {
                        Uri originUri = Uri.parse(origin);
                        isTrustedOrigin = "https".equalsIgnoreCase(originUri.getScheme())
                                && "cydenor.com".equalsIgnoreCase(originUri.getHost());
                    } catch (Exception ignored) {
                    }

                    boolean hasFine = ContextCompat.checkSelfPermission(
                            MainActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED;

                    boolean hasCoarse = ContextCompat.checkSelfPermission(
                            MainActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED;

                    // Either location permission is enough. The page gets location only when the
                    // app holds one of them and the origin is trusted.
                    boolean granted = hasFine || hasCoarse;
                    // Passing false means the WebView does not remember the answer, so the next
                    // request from the page asks again.
                    boolean retain = false;

                    callback.invoke(origin, granted && isTrustedOrigin, retain);
                });
            }
        });

        // Handles the link that launched the activity. Links that arrive while it is running come
        // through onNewIntent.
        handleCydeNorAppLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return this link, not the launch one.
        setIntent(intent);
        handleCydeNorAppLink(intent);
    }

}
