/*
 * Forwards an inbox alert to the attendance screen and finishes immediately. An alertId of 36 hex
 * digits and dashes is URL-encoded and added as a message_id query to the messages page; any other
 * value, or none, opens the page without it. CLEAR_TOP and SINGLE_TOP reuse an attendance instance
 * already on the task.
 */
package com.veltavio.guesthousemanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OwnerInboxActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String alertId = getIntent().getStringExtra("alertId");
    Uri target =
        Uri.parse(
            alertId != null && alertId.matches("[0-9a-fA-F-]{36}")
                ? "https://guesthouse.example/messages.html?message_id="
                    + Uri.encode(alertId)
                : "https://guesthouse.example/messages.html");
    startActivity(new Intent(this, AttendanceActivity.class)
        .setData(target)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }
}
