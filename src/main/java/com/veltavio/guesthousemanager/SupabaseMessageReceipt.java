package com.veltavio.guesthousemanager;

import android.content.Context;

import org.json.JSONObject;

/** Reports that the signed-in account acknowledged an urgent message. */
final class SupabaseMessageReceipt {
    private SupabaseMessageReceipt() { }

    static void acknowledge(Context context, String receiptId) {
        if (receiptId == null) return;
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                new NativeStaffChatApi(app).rpc("acknowledge_message_receipt", new JSONObject().put("p_receipt_id", receiptId));
            } catch (Exception ignored) {
                // The alarm has already stopped; a lost report only leaves the receipt open on the server.
            }
        }, "oms-receipt").start();
    }
}
