/*
 * Start runner (README "Start"): Robolectric stands in for the device that hosts the app. It starts
 * the launcher AttendanceActivity from its launcher intent with the backend stand-in running, then
 * plays the portal page's part through the OMSNative bridge, as the page's script would: it hands
 * over a signed-in session and opens a staff chat room. Run: mvn test -Dtest=StartApp ...
 */
package com.veltavio.guesthousemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (BackendStandIn server = BackendStandIn.start()) {
            String property = "11111111-2222-3333-4444-555555555555";
            String me = server.account("김민지", "프런트", property, "본점", "010-1111-2222");
            String colleague = server.account("박서준", "하우스키핑", property, "본점", "010-3333-4444");
            String greeting = server.post(colleague, me, "안녕하세요, 201호 청소 끝났습니다.", "normal");

            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.veltavio.guesthousemanager");
            Activity portal = Robolectric.buildActivity(AttendanceActivity.class, launch).setup().get();
            WebView web = (WebView) ((ViewGroup) portal.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("portal: " + shadowOf(web).getLastLoadedUrl());

            AttendanceActivity.Bridge page = (AttendanceActivity.Bridge) shadowOf(web).getJavascriptInterface("OMSNative");
            page.setSession(server.signIn(me), me, property);
            page.openStaffChat(colleague, "[\"" + property + "\"]");
            run(() -> shadowOf(portal).peekNextStartedActivity() != null);
            Intent chat = shadowOf(portal).getNextStartedActivity();
            Activity room = Robolectric.buildActivity(NativeStaffChatActivity.class, chat).setup().get();
            run(() -> room.getWindow().getDecorView().findViewWithTag("message-name-" + greeting) != null);
            print(room.getWindow().getDecorView());
        }
    }

    /**
     * Idles the main looper in 50 ms steps until done holds or 20 seconds pass; a timeout returns
     * silently.
     */
    private static void run(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) System.out.println("chat: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
