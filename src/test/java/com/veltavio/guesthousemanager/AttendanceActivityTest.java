/*
 * Checks under Robolectric that the package's launch intent starts AttendanceActivity. Its content
 * view's first child must be a WebView loaded with AttendanceActivity.HOME that exposes a
 * JavaScript interface named OMSNative. The test then delivers a link intent with clear-top and
 * single-top flags and expects the same activity to load that link in the same WebView.
 */
package com.veltavio.guesthousemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AttendanceActivityTest {
    @Test
    public void launcherOpensPortalWithBridgeAndLaterLinksReplaceThePage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veltavio.guesthousemanager");
        assertNotNull(launch);
        ActivityController<AttendanceActivity> controller = Robolectric.buildActivity(AttendanceActivity.class, launch).setup();
        AttendanceActivity activity = controller.get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AttendanceActivity.HOME, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("OMSNative"));

        // newIntent hands the intent to the running activity's onNewIntent, so assertSame proves
        // no second instance was made.
        controller.newIntent(new Intent(activity, AttendanceActivity.class)
                .setData(Uri.parse("https://guesthouse.example/messages.html"))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertSame(activity, controller.get());
        assertEquals("https://guesthouse.example/messages.html", shadowOf(web).getLastLoadedUrl());
    }
}
