/*
 * Robolectric tests cover urgent alerts from start to acknowledgement. alert starts the alarm
 * service as a push would, with a registered alarm sound so the shadow media player can play it.
 * The tests then inspect the foreground notification, its tap and acknowledge pending intents, and
 * the inbox activity that forwards a tap to the portal's messages page. The last test checks that
 * shared alarm-volume raising is undone only after every holder releases it.
 */
package com.veltavio.guesthousemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UrgentAlertTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    /**
     * Collects every MediaPlayer the service creates, through the shadow's create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** Starts the service with the intent the push sends for an urgent message. */
    private ServiceController<EmergencyAlarmService> alert(String alertId) {
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Registers the default alarm sound with a 3000 ms duration so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, alarm), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Creates the service and delivers one start command carrying the alert id and body.
        return Robolectric.buildService(EmergencyAlarmService.class, new Intent(context, EmergencyAlarmService.class)
                .putExtra("alertId", alertId).putExtra("body", "체크인 손님이 도착했습니다.")).create().startCommand(0, 1);
    }

    private static Intent saved(PendingIntent intent) { return shadowOf(intent).getSavedIntent(); }

    @Test
    public void urgentAlertRingsAtFullVolumeAndAcknowledgeStopsItRestoresVolumeAndReportsReceipt() throws Exception {
        try (ChatFixture f = new ChatFixture()) {
            String id = f.server.post(f.peer, f.me, "체크인 손님이 도착했습니다.", "urgent");
            // Alarm volume 2 before the alert, so the test can see it raised to maximum and then
            // restored to 2.
            audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
            ServiceController<EmergencyAlarmService> service = alert(id);

            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
            assertEquals(1, players.size());
            MediaPlayer player = players.get(0);
            assertTrue(player.isPlaying());
            assertTrue(player.isLooping());
            assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), shadowOf(player).getSourceUri());
            // The sound must play in a loop from the default alarm URI with alarm audio usage.
            assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());

            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("체크인 손님이 도착했습니다.", n.extras.getString(Notification.EXTRA_TEXT));
            assertTrue(shadowOf(n.contentIntent).isActivityIntent());
            // Tapping the notification opens the inbox activity with the alert id; its first
            // action is a broadcast to the acknowledge receiver.
            assertEquals(OwnerInboxActivity.class.getName(), saved(n.contentIntent).getComponent().getClassName());
            assertEquals(id, saved(n.contentIntent).getStringExtra("alertId"));
            PendingIntent acknowledge = n.actions[0].actionIntent;
            assertTrue(shadowOf(acknowledge).isBroadcastIntent());
            assertEquals(AcknowledgeReceiver.class.getName(), saved(acknowledge).getComponent().getClassName());

            // The receiver is called directly with the saved intent and starts the service with
            // the STOP action, which is then fed back in.
            new AcknowledgeReceiver().onReceive(context, saved(acknowledge));
            Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(EmergencyAlarmService.STOP, stop.getAction());
            service.withIntent(stop).startCommand(0, 2);

            assertFalse(shadowOf(player).isReallyPlaying());
            assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
            assertTrue(shadowOf(service.get()).isForegroundStopped());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            // After stopping, the player no longer plays, the volume is back, the service has left
            // the foreground and stopped itself, and the server records the acknowledgement.
            ChatFixture.await(() -> f.server.acknowledged(id));
        }
    }

    @Test
    public void alertTapOpensPortalMessagesPageForThatMessage() throws Exception {
        try (ChatFixture f = new ChatFixture()) {
            String id = f.server.post(f.peer, f.me, "객실 점검 부탁드립니다.", "urgent");
            Notification n = shadowOf(alert(id).get()).getLastForegroundNotification();
            // A tap forwards to the messages page with the message id as a query; a path-like id
            // yields the messages page with no query.
            assertEquals("https://guesthouse.example/messages.html?message_id=" + id, opened(saved(n.contentIntent)));
            assertEquals("https://guesthouse.example/messages.html",
                    opened(new Intent(context, OwnerInboxActivity.class).putExtra("alertId", "../admin?x=1")));
        }
    }

    private String opened(Intent tap) {
        // The inbox only forwards: it finishes during create and starts the portal activity with
        // CLEAR_TOP and SINGLE_TOP, returning that activity's URL.
        OwnerInboxActivity inbox = Robolectric.buildActivity(OwnerInboxActivity.class, tap).create().get();
        assertTrue(inbox.isFinishing());
        Intent next = shadowOf(inbox).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        return next.getDataString();
    }

    @Test
    public void alarmVolumeIsRestoredToTheFirstOriginalOnlyAfterBothHoldersRelease() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        // Two holders with different flags raise the volume to maximum; it stays there until both
        // release, then returns to the first original level, 3.
        AlertAudioVolume.acquire(context, true);
        AlertAudioVolume.acquire(context, false);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        AlertAudioVolume.release(context, true);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        AlertAudioVolume.release(context, false);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        AlertAudioVolume.acquire(context, false);
        // From level 0 the false flag raises to half the maximum but at least 1, so a maximum of 7
        // would give 3; release restores 0.
        assertEquals(Math.max(1, max / 2), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        AlertAudioVolume.release(context, false);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
