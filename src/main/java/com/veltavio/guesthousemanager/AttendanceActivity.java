/*
 * Hosts the staff portal page in a WebView and exposes native jobs to its script through a bridge
 * object named OMSNative. onCreate builds the WebView before the NFC helper, which is handed it.
 * It then loads the intent's data URI or HOME, runs a silent update check and resumes the chat
 * outbox. The resume, pause and destroy callbacks are forwarded to the NFC and profile helpers.
 * Bridge calls hop to the main thread. From there they start activities, drive the helpers, or
 * write and clear the chat session in the "omg_push" preferences that the native chat client
 * reads.
 */
package com.veltavio.guesthousemanager;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: the staff portal in a WebView, with the native jobs the page calls through the
 * `OMSNative` bridge.
 */
public class AttendanceActivity extends AppCompatActivity {
    /**
     * Loaded whenever an incoming intent carries no data URI.
     */
    static final String HOME = "https://staffportal.example/app.html";
    private WebView web;
    private NativeAttendanceNfc nfc;
    private NativeWorkerProfileController profiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        // The bridge can only be reached from page script, so JavaScript must be on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // Registered before the first loadUrl in open, so the first page to load can see
        // OMSNative.
        web.addJavascriptInterface(new Bridge(), "OMSNative");
        setContentView(web);
        // Created only after the WebView exists, because the NFC helper is given it.
        nfc = new NativeAttendanceNfc(this, web);
        profiles = new NativeWorkerProfileController(this);
        open(getIntent());
        AppUpdateChecker.check(this, false);
        NativeChatOutbox.resume(this);
    }

    /** Links from alerts and chat arrive here with CLEAR_TOP|SINGLE_TOP. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest link rather than the launch intent.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        // An alert or chat link with a data URI replaces the current page; a plain launcher intent
        // with no data loads HOME again.
        web.loadUrl(intent.getData() == null ? HOME : intent.getData().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfc.resume();
        profiles.resume();
    }

    @Override
    protected void onPause() {
        nfc.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The helpers are released before the WebView they were built around is destroyed.
        nfc.clear();
        profiles.close();
        web.destroy();
        super.onDestroy();
    }

    /** Called by the page's script off the main thread, so every call is posted to it. */
    final class Bridge {
        @JavascriptInterface
        public void startNfc(String requestId) { runOnUiThread(() -> nfc.start(requestId)); }

        @JavascriptInterface
        public void stopNfc(String requestId) { runOnUiThread(() -> nfc.stop(requestId)); }

        @JavascriptInterface
        public void openStaffChat(String peer, String propertyIds) {
            runOnUiThread(() -> startActivity(new Intent(AttendanceActivity.this, NativeStaffChatActivity.class)
                    .putExtra("peer", peer).putExtra("property_ids", propertyIds)));
        }

        @JavascriptInterface
        public void openWorkerProfile(String peer) { runOnUiThread(() -> profiles.open(peer)); }

        @JavascriptInterface
        public void checkForUpdate() { runOnUiThread(() -> AppUpdateChecker.check(AttendanceActivity.this, true)); }

        /** The portal hands over its signed-in session for the native chat. */
        @JavascriptInterface
        public void setSession(String accessToken, String accountId, String propertyId) {
            runOnUiThread(() -> {
                // NativeStaffChatApi refuses to build without a non-empty chat_token and a
                // 36-character chat_user, so these two keys are what enable the native chat.
                getSharedPreferences("omg_push", MODE_PRIVATE).edit().putString("chat_token", accessToken)
                        .putString("chat_user", accountId).putString("property_id", propertyId).apply();
                // Runs after apply, so the badge's worker builds its client from the new session.
                NativeMessageBadge.refresh(AttendanceActivity.this);
            });
        }

        @JavascriptInterface
        public void signOut() {
            runOnUiThread(() -> {
                // Only the token and account are removed; property_id stays. The next
                // NativeStaffChatApi construction then throws, and the badge refresh clears the
                // count.
                getSharedPreferences("omg_push", MODE_PRIVATE).edit().remove("chat_token").remove("chat_user").apply();
                NativeChatOutbox.clearInstances();
                profiles.clear();
                NativeMessageBadge.refresh(AttendanceActivity.this);
            });
        }
    }
}
