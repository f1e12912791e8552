/*
 * Checks that the VelvetNativePermissions plugin's check method reports each permission from the
 * app's current grants and asks the user for nothing.
 */
package com.cydenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VelvetNativePermissionsPluginTest {
    @Test
    public void checkReportsEachPermissionWithoutPrompting() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Only coarse location and camera are granted; location must count as granted from coarse
        // alone, and the other three must report denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The startup request is kept so the test can show that check makes no new request: the
        // last request must still be this same object.
        ShadowActivity.PermissionsRequest startUpRequest = shadowOf(activity).getLastRequestedPermission();

        JSObject out = WebSide.call(activity, "VelvetNativePermissions", "check").result();

        assertEquals("granted", out.getString("location"));
        assertEquals("granted", out.getString("camera"));
        assertEquals("denied", out.getString("microphone"));
        assertEquals("denied", out.getString("contacts"));
        assertEquals("denied", out.getString("notifications"));
        assertSame(startUpRequest, shadowOf(activity).getLastRequestedPermission());
    }
}
