/*
 * Drives MainActivity under Robolectric and checks four things: what it does on launch, which VIEW
 * links it loads into the bridge's WebView, and how its WebChromeClient answers a page's camera
 * and microphone requests and its geolocation requests. Each test builds a fresh activity through
 * start. It then reads Robolectric shadows: the last requested permission, the last URL the
 * WebView loaded once the main looper idles, and the chrome client the activity installed. The two
 * arrays of rejected values are each shared by two tests, so one new case covers both the launch
 * and running paths for links, or both prompts for origins.
 */
package com.cydenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each entry differs from an accepted link in one part: plain http, another host, a subdomain,
     * a path that only begins with the accepted prefix, or no path at all.
     */
    private static final String[] REJECTED_LINKS = {
            "http://cydenor.com/vw", "https://example.com/vw", "https://app.cydenor.com/vw",
            "https://cydenor.com/vwextra", "https://cydenor.com"
    };
    /**
     * Each origin differs from the accepted one in scheme, host or subdomain, and both prompt
     * tests expect each to be turned down.
     */
    private static final String[] REJECTED_ORIGINS = {
            "http://cydenor.com", "https://example.com", "https://app.cydenor.com"
    };

    /**
     * setup() runs the full create, start, postCreate, resume and visible sequence, so the
     * controller holds a resumed activity.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Idling first runs whatever the activity posted, so a load scheduled during launch or
     * onNewIntent is seen; null means the WebView was never asked to load a URL.
     */
    private static String loadedUrl(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    /**
     * Read through the WebView's shadow, which records the client the activity set.
     */
    private static WebChromeClient chromeClient(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
    }

    @Test
    public void launchRegistersPluginsAsksPermissionsAndSetsUpWebView() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();

        // A single resolve from each plugin shows the bridge registered it under that name; an
        // unknown name would be rejected as UNIMPLEMENTED instead.
        assertEquals(1, WebSide.call(activity, "VelvetNativeVoice", "getStatus").resolved.size());
        assertEquals(1, WebSide.call(activity, "VelvetNativeCamera", "getStatus").resolved.size());
        assertEquals(1, WebSide.call(activity, "VelvetNativePermissions", "check").resolved.size());
        // The launch request is checked whole: code 777 and these five permissions in exactly this
        // order, since assertArrayEquals compares by position.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(777, request.requestCode);
        assertArrayEquals(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS
        }, request.requestedPermissions);
        WebView webView = activity.getBridge().getWebView();
        // The cast relies on Robolectric's RoboWebSettings, which records the geolocation flag
        // that WebSettings itself offers no getter for.
        assertTrue(((org.robolectric.fakes.RoboWebSettings) webView.getSettings()).getGeolocationEnabled());
        assertNotNull(chromeClient(activity));
    }

    @Test
    public void appLinkAtLaunchLoadsOnlyHttpsCydenorVwPaths() {
        // Accepted links are loaded unchanged, query string included.
        assertEquals("https://cydenor.com/vw", loadedUrl(start(link("https://cydenor.com/vw")).get()));
        assertEquals("https://cydenor.com/vw/page?x=1", loadedUrl(start(link("https://cydenor.com/vw/page?x=1")).get()));
        for (String rejected : REJECTED_LINKS) {
            assertNull(rejected, loadedUrl(start(link(rejected)).get()));
        }
        // A VIEW intent with no data must also load nothing.
        assertNull(loadedUrl(start(new Intent(Intent.ACTION_VIEW)).get()));
    }

    @Test
    public void appLinkWhileRunningGoesThroughOnNewIntent() {
        // The activity starts from a plain launch, so a null URL after each rejected link means
        // nothing at all has been loaded since launch.
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        for (String rejected : REJECTED_LINKS) {
            controller.newIntent(link(rejected));
            assertNull(rejected, loadedUrl(controller.get()));
        }
        Intent next = link("https://cydenor.com/vw/next");
        controller.newIntent(next);
        assertEquals("https://cydenor.com/vw/next", loadedUrl(controller.get()));
        // The same intent object must come back, so the activity replaces its intent with the new
        // one and does not just read its URL.
        assertSame(next, controller.get().getIntent());
    }

    /** A page's request for resources, recording the answer. */
    private static final class Request extends PermissionRequest {
        final String origin;
        /**
         * granted stays null and denied stays false until the client answers, so a test can tell
         * no answer from a grant or a denial.
         */
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = origin;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            // Both capture resources are always asked for, so a full grant must echo this exact
            // pair.
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void webPermissionRequestIsGrantedOnlyToHttpsCydenorOrigin() {
        WebChromeClient client = chromeClient(start(new Intent(Intent.ACTION_MAIN)).get());
        // The origin carries a port and a path and is still granted, so neither may cause a
        // denial.
        Request app = new Request("https://cydenor.com:8443/vw/call");
        client.onPermissionRequest(app);
        assertArrayEquals(app.getResources(), app.granted);
        for (String origin : REJECTED_ORIGINS) {
            Request other = new Request(origin);
            client.onPermissionRequest(other);
            // A rejected origin must be denied outright, not just left unanswered, and must never
            // be granted.
            assertTrue(origin, other.denied);
            assertNull(origin, other.granted);
        }
    }

    /**
     * The one-element array lets the lambda store the answer; it stays null if the client never
     * calls back, otherwise it reads origin, allow and retain separated by spaces, such as "x true
     * false".
     */
    private static String geolocationAnswer(WebChromeClient client, String origin) {
        String[] answer = new String[1];
        client.onGeolocationPermissionsShowPrompt(origin,
                (asked, allow, retain) -> answer[0] = asked + " " + allow + " " + retain);
        return answer[0];
    }

    @Test
    public void geolocationPromptIsAllowedOnlyForHttpsCydenorWhileLocationIsHeld() {
        WebChromeClient client = chromeClient(start(new Intent(Intent.ACTION_MAIN)).get());
        // The accepted origin is still refused while no location permission is held, so allowing
        // depends on the permission as well as on the origin.
        assertEquals("https://cydenor.com false false", geolocationAnswer(client, "https://cydenor.com"));

        // Coarse location alone is enough to allow; retain is false in every expected answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("https://cydenor.com/vw true false", geolocationAnswer(client, "https://cydenor.com/vw"));
        for (String origin : REJECTED_ORIGINS) {
            assertEquals(origin + " false false", geolocationAnswer(client, origin));
        }
    }
}
