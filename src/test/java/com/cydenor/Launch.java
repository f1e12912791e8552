package com.cydenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Starts the app under Robolectric as Android does: the launcher intent from the manifest, or a
 * VIEW intent for the link in -Dlink, resolved to its activity, then prints what the app did.
 * Not a test: run it with mvn test -Dtest=Launch [-Dlink=URL] (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            System.out.println("No activity of " + app.getPackageName() + " handles " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + type.getName() + " with " + intent);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Capacitor")) {
            System.out.println(item.msg);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Asked for permissions (request " + asked.requestCode + "): "
                + Arrays.toString(asked.requestedPermissions));
        String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        System.out.println(url == null ? "WebView loaded nothing" : "WebView loaded " + url);
    }
}
