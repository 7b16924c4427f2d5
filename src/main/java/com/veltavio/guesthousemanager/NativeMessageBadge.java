/*
 * Keeps an unread-message count on a low-importance notification so the launcher can show it as a
 * badge. Each refresh queues work on one shared thread. That work builds a chat client from the
 * stored session, sums the rooms' unread values and posts or cancels the notification. With no
 * usable session the count is treated as zero.
 */
package com.veltavio.guesthousemanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app icon's unread count, shown through a quiet notification that carries the number. */
final class NativeMessageBadge {
    private static final String CHANNEL = "oms_unread_badge";
    private static final int NOTIFICATION = 7302;
    /** One thread, so a later refresh (e.g. after sign-out) is always applied after an earlier one. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private NativeMessageBadge() { }

    static void refresh(Context context) { changed(context); }

    static void changed(Context context) {
        // Application context, so the queued task holds no Activity.
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            NativeStaffChatApi api;
            // A constructor failure means there is no stored session, so the badge is cleared
            // rather than kept.
            try { api = new NativeStaffChatApi(app); } catch (Exception signedOut) { show(app, 0); return; }
            try {
                JSONArray rooms = api.chat("rooms", new JSONObject()).optJSONArray("rooms");
                int total = 0;
                // Negative unread values count as zero, and a missing rooms array sums to zero;
                // e.g. unread 3, -1 and 2 gives 5.
                for (int i = 0; rooms != null && i < rooms.length(); i++) total += Math.max(0, rooms.getJSONObject(i).optInt("unread"));
                show(app, total);
            } catch (Exception ignored) {
                // A failed fetch keeps the badge as it was.
            }
        });
    }

    private static void show(Context app, int total) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Zero or less cancels the notification instead of posting a zero badge.
        if (total <= 0) { manager.cancel(NOTIFICATION); return; }
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "읽지 않은 메시지", NotificationManager.IMPORTANCE_LOW));
        manager.notify(NOTIFICATION, new Notification.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_oms_notification)
                .setContentTitle("읽지 않은 메시지")
                .setContentText("읽지 않은 메시지가 " + total + "개 있습니다.")
                .setNumber(total)
                .setOnlyAlertOnce(true)
                .build());
    }
}
