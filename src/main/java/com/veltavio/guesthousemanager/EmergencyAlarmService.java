package com.veltavio.guesthousemanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;

/**
 * Urgent alert: a start intent with extras alertId and body rings the default alarm in a loop at
 * full alarm volume under a foreground notification. STOP_URGENT_ALERT (sent by AcknowledgeReceiver)
 * silences it, restores the volume and ends the service.
 */
public class EmergencyAlarmService extends Service {
    static final String STOP = "com.veltavio.guesthousemanager.STOP_URGENT_ALERT";
    private static final String CHANNEL = "oms_urgent_alert";
    private static final int NOTIFICATION = 7301;
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "긴급 알림", NotificationManager.IMPORTANCE_HIGH);
        // The alarm itself makes the sound; the channel stays silent so the two don't overlap.
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        if (STOP.equals(intent.getAction())) {
            // A service started with startForegroundService must call startForeground, even to stop.
            startForeground(NOTIFICATION, new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_oms_notification).setContentTitle("긴급 알림을 확인했습니다.").build());
            stopAlarm();
            // Released even when nothing rings here, so a holder left by a killed process is dropped.
            AlertAudioVolume.release(this, true);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        String alertId = intent.getStringExtra("alertId");
        String body = intent.getStringExtra("body");
        String text = body == null || body.isEmpty() ? "긴급 메시지가 도착했습니다." : body;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, OwnerInboxActivity.class).putExtra("alertId", alertId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent acknowledge = PendingIntent.getBroadcast(this, 0,
                new Intent(this, AcknowledgeReceiver.class).putExtra("alertId", alertId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(NOTIFICATION, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_oms_notification)
                .setContentTitle("긴급 메시지")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_oms_notification), "확인", acknowledge).build())
                .build());
        AlertAudioVolume.acquire(this, true);
        // A second alert while ringing only replaces the notification.
        if (player == null) play();
        return START_NOT_STICKY;
    }

    private void play() {
        MediaPlayer alarm = new MediaPlayer();
        try {
            alarm.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            alarm.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            alarm.setLooping(true);
            alarm.prepare();
            alarm.start();
            player = alarm;
        } catch (Exception e) {
            // No playable alarm sound: the notification still shows the alert.
            alarm.release();
        }
    }

    private void stopAlarm() {
        if (player == null) return;
        try { player.stop(); } catch (IllegalStateException ignored) { }
        player.release();
        player = null;
    }

    @Override
    public void onDestroy() {
        stopAlarm();
        super.onDestroy();
    }
}
