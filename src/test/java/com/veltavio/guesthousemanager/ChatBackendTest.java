/*
 * Runs the chat client end to end against the fixture's local server. It covers session handover
 * from the portal bridge and sign-out, outbox delivery waking the peer's live socket, urgent
 * acknowledgement with the unread badge, and outbox blocking and retry. Work finishes on
 * background threads and the main looper, so page runs a bridge call on a worker thread and then
 * drains the looper. ChatFixture.await polls while advancing the looper.
 */
package com.veltavio.guesthousemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatBackendTest {
    /** The page's script calls the bridge off the main thread. */
    private static void page(Runnable call) throws Exception {
        Thread thread = new Thread(call);
        thread.start(); thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject messagesWith(NativeStaffChatApi api, String peer) throws Exception {
        return api.chat("messages", new JSONObject().put("peer", peer));
    }

    @Test
    public void portalHandsOverTheSessionAndSignOutDropsIt() throws Exception {
        try (ChatFixture f = new ChatFixture()) {
            NativeStaffChatApi before = new NativeStaffChatApi(f.context);
            AttendanceActivity activity = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
            WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            AttendanceActivity.Bridge bridge = (AttendanceActivity.Bridge) shadowOf(web).getJavascriptInterface("OMSNative");

            String token = f.server.signIn(f.peer);
            page(() -> bridge.setSession(token, f.peer, ChatFixture.PROPERTY));
            // The fixture had signed in the other account. A client built on that session turns
            // invalid once the portal hands over a new one, while a fresh client takes the new
            // account as its scope.
            assertFalse(before.valid());
            NativeStaffChatApi api = new NativeStaffChatApi(f.context);
            assertEquals(f.peer, api.scope);
            assertTrue(api.valid());
            assertTrue(messagesWith(api, f.me).getBoolean("can_send"));

            page(bridge::signOut);
            assertFalse(api.valid());
            // After sign-out no client can be built, because the constructor throws the sign-in
            // prompt.
            assertEquals("로그인 후 다시 시도해주세요.", assertThrows(Exception.class, () -> new NativeStaffChatApi(f.context)).getMessage());

            page(() -> bridge.openStaffChat(f.me, "[]"));
            Intent chat = shadowOf(activity).getNextStartedActivity();
            assertEquals(NativeStaffChatActivity.class.getName(), chat.getComponent().getClassName());
            NativeStaffChatActivity screen = Robolectric.buildActivity(NativeStaffChatActivity.class, chat).create().get();
            // The chat screen opened from the signed-out page finishes during create and shows the
            // same prompt as a toast.
            assertTrue(screen.isFinishing());
            assertEquals("로그인 후 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void outboxMessageReachesThePeerAndWakesItsLiveSocket() throws Exception {
        try (ChatFixture f = new ChatFixture()) {
            // The peer signs in first so the live socket runs on its session; the fixture then
            // switches to the other account for sending.
            f.signIn(f.peer);
            NativeStaffChatApi peerApi = new NativeStaffChatApi(f.context);
            AtomicInteger changes = new AtomicInteger();
            NativeChatLive live = new NativeChatLive(peerApi, changes::incrementAndGet);
            try {
                live.start();
                ChatFixture.await(() -> live.connected() && f.server.joined(f.peer) == 1);
                // Counted after the join, so any later change comes from the new message and not
                // from connecting.
                int joined = changes.get();

                f.signIn(f.me);
                NativeChatOutbox outbox = NativeChatOutbox.get(f.context, new NativeStaffChatApi(f.context));
                outbox.enqueue(f.peer, "오늘 체크인 3건입니다", "normal", null, "");
                ChatFixture.await(() -> changes.get() > joined);
                assertFalse(outbox.rows(f.peer).get(0).has("pending"));

                JSONObject seen = messagesWith(peerApi, f.me).getJSONArray("messages").getJSONObject(0);
                assertEquals("오늘 체크인 3건입니다", seen.getString("body"));
                assertFalse(seen.getBoolean("mine"));
            } finally {
                live.destroy();
            }
        }
    }

    @Test
    public void acknowledgementReachesTheServerAndBadgeShowsUnreadUntilRead() throws Exception {
        try (ChatFixture f = new ChatFixture()) {
            f.server.post(f.peer, f.me, "수건 교체 부탁드려요", "normal");
            String urgent = f.server.post(f.peer, f.me, "201호 누수", "urgent");
            // Two unread messages reach this account, one of them urgent. Acknowledging runs on
            // its own thread, so the test polls the server.
            SupabaseMessageReceipt.acknowledge(f.context, urgent);
            ChatFixture.await(() -> f.server.acknowledged(urgent));

            ShadowNotificationManager notes = shadowOf(f.context.getSystemService(NotificationManager.class));
            NativeMessageBadge.refresh(f.context);
            ChatFixture.await(() -> notes.size() == 1);
            // The acknowledgement does not mark the message read, so the badge still counts both.
            assertEquals(2, notes.getAllNotifications().get(0).number);

            // Reading the room through the urgent message's id clears both, and the badge
            // notification goes away.
            new NativeStaffChatApi(f.context).chat("read_room", new JSONObject().put("peer", f.peer).put("through_id", urgent));
            NativeMessageBadge.refresh(f.context);
            ChatFixture.await(() -> notes.size() == 0);
        }
    }

    @Test
    public void refusedSendBlocksTheOutboxAndServerFailureIsRetried() throws Exception {
        try (ChatFixture f = new ChatFixture()) {
            NativeChatOutbox outbox = NativeChatOutbox.get(f.context, new NativeStaffChatApi(f.context));
            File photo = new File(f.context.getCacheDir(), "photo.jpg");
            assertTrue(photo.createNewFile());
            // The photo file is still empty, so the first send is refused and its row fails and is
            // blocked. The message queued behind it stays queued even after five seconds of looper
            // time, and the server holds nothing.
            outbox.enqueue(f.peer, "사진 보냅니다", "normal", photo, "image/jpeg");
            outbox.enqueue(f.peer, "확인 부탁드려요", "normal", null, "");
            ChatFixture.await(() -> "failed".equals(outbox.rows(f.peer).get(0).optString("pending")));
            List<JSONObject> rows = outbox.rows(f.peer);
            assertTrue(rows.get(0).getBoolean("blocked"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(f.server.messagesBetween(f.me, f.peer).isEmpty());
            assertEquals("queued", outbox.rows(f.peer).get(1).optString("pending"));

            byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
            Files.write(photo.toPath(), jpeg);
            // Once the file has content, retrying by client_id sends both messages in enqueue
            // order, and the server keeps the attachment bytes.
            outbox.retry(rows.get(0).getString("client_id"));
            ChatFixture.await(() -> size(f) == 2);
            List<JSONObject> sent = f.server.messagesBetween(f.me, f.peer);
            assertEquals("사진 보냅니다", sent.get(0).getString("body"));
            assertArrayEquals(jpeg, f.server.attachment(sent.get(0).getString("id")));
            assertEquals("확인 부탁드려요", sent.get(1).getString("body"));

            // With the server down, the third row fails without being blocked. It is sent once the
            // server is back, with no retry call.
            f.server.down(true);
            outbox.enqueue(f.peer, "세 번째", "normal", null, "");
            ChatFixture.await(() -> "failed".equals(outbox.rows(f.peer).get(2).optString("pending")));
            assertFalse(outbox.rows(f.peer).get(2).getBoolean("blocked"));
            f.server.down(false);
            ChatFixture.await(() -> size(f) == 3);
        }
    }

    /**
     * Wraps the checked exception so the count can serve as an await condition.
     */
    private static int size(ChatFixture f) {
        try { return f.server.messagesBetween(f.me, f.peer).size(); } catch (Exception e) { throw new AssertionError(e); }
    }
}
