/*
 * Handles the acknowledge broadcast for an alert: it asks EmergencyAlarmService to stop, then
 * reports the alert id from the "alertId" extra through SupabaseMessageReceipt.acknowledge.
 */
package com.veltavio.guesthousemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class AcknowledgeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        String receiptId = i.getStringExtra("alertId");
        // The stop request goes out before the receipt call; receiptId is null when the extra is
        // absent.
        ContextCompat.startForegroundService(c, new Intent(c, EmergencyAlarmService.class).setAction(EmergencyAlarmService.STOP));
        SupabaseMessageReceipt.acknowledge(c, receiptId);
    }
}
