package com.veltavio.guesthousemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stub.BackendStandIn;

/** The backend stand-in with two staff accounts; `me` is signed in as the portal would hand it over. */
final class ChatFixture implements Closeable {
    static final String PROPERTY = "11111111-2222-3333-4444-555555555555";
    final Context context = RuntimeEnvironment.getApplication();
    final BackendStandIn server;
    final String me, peer;

    ChatFixture() throws Exception {
        server = BackendStandIn.start();
        me = server.account("김민지", "프런트", PROPERTY, "본점", "010-1111-2222");
        peer = server.account("박서준", "하우스키핑", PROPERTY, "본점", "010-3333-4444");
        signIn(me);
    }

    void signIn(String account) {
        context.getSharedPreferences("omg_push", Context.MODE_PRIVATE).edit().putString("chat_token", server.signIn(account))
                .putString("chat_user", account).putString("property_id", PROPERTY).commit();
    }

    /** Runs the main looper (and its clock) until the condition holds, while worker threads do their part. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Override public void close() throws IOException {
        NativeChatOutbox.clearInstances();
        server.close();
    }
}
