/*
 * Raises the alarm stream volume while alerts sound and puts it back once none are left. acquire
 * sets an urgent or normal mark in a private preferences file and saves the pre-alert volume only
 * the first time. release clears its own mark and restores the saved level only when neither mark
 * remains. Both methods are synchronized on the class, so the marks and the saved level change
 * together.
 */
package com.veltavio.guesthousemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

final class AlertAudioVolume {
    private static final String PREFS = "omg_alert_audio";
    private static final String ORIGINAL = "original";
    private static final String URGENT = "urgent";
    private static final String NORMAL = "normal";

    static synchronized void acquire(Context c, boolean urgent) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Nothing is recorded on fixed-volume devices, so a later release finds no saved level and
        // leaves the volume alone.
        if (am == null || am.isVolumeFixed()) return;
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean(urgent ? URGENT : NORMAL, true);
            // Keeps the first saved level, so a second acquire while one is active doesn't store
            // the already raised volume as the original.
            if (!prefs.contains(ORIGINAL)) {
                editor.putInt(ORIGINAL, am.getStreamVolume(AudioManager.STREAM_ALARM));
            }
            // commit writes synchronously, so the mark and the original level are stored before
            // the volume is changed.
            editor.commit();

            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (urgent) {
                am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
            } else if (am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                // Normal alerts only unmute: with a max of 7, a muted stream goes to 3, and a max
                // of 1 still gives 1.
                am.setStreamVolume(AudioManager.STREAM_ALARM, Math.max(1, max / 2), 0);
            }
        } catch (SecurityException ignored) {
        }
    }

    static synchronized void release(Context c, boolean urgent) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().remove(urgent ? URGENT : NORMAL).commit();
        // If another alert kind is still marked, or no original was saved, the volume stays as it
        // is.
        if (prefs.getBoolean(URGENT, false) || prefs.getBoolean(NORMAL, false)
                || !prefs.contains(ORIGINAL)) {
            return;
        }
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_ALARM,
                        prefs.getInt(ORIGINAL, 0), 0);
            }
        } catch (SecurityException ignored) {
        } finally {
            // Clearing runs even if restoring failed, so the next acquire records a fresh original
            // level.
            prefs.edit().clear().apply();
        }
    }
}
