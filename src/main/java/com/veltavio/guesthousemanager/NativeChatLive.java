/*
 * Keeps one socket subscription open and runs changed whenever the server broadcasts a "changed"
 * event. connect fetches a ticket with api.rpc on a background thread. open then joins the
 * ticket's topic on the main thread, and all fields are read and written only on the main looper.
 * Every connect, fail and stop bumps generation, and each callback carries the g it started with
 * and does nothing once that g is stale. After a successful join, a heartbeat runs every 20
 * seconds and a reconnect is timed to come before the ticket expires.
 */
package com.veltavio.guesthousemanager;

import android.os.Handler;
import android.os.Looper;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * 스태프 채팅 변경 알림을 받는 실시간 소켓 연결입니다.
 * 소켓은 하나만 유지하고, 실패 시 재연결을 지수 백오프로 하나만 예약합니다.
 */
final class NativeChatLive {
    private final NativeStaffChatApi api;
    private final Runnable changed;
    private final WebSocket.Factory sockets;
    /**
     * Shared default socket factory for the two-argument constructor.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().build();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService auth = Executors.newSingleThreadExecutor();
    private WebSocket socket;
    /**
     * Starts true so the first start() connects. start() does nothing while already running.
     */
    private boolean stopped = true;
    private boolean connected;
    /**
     * generation tells stale callbacks apart, attempt drives the backoff, and ref numbers outgoing
     * heartbeats.
     */
    private int generation, attempt, ref;
    private long lastAck;
    /**
     * One Runnable is used both for the backoff retry and for the refresh before the ticket
     * expires.
     */
    private final Runnable reconnect = this::connect;

    NativeChatLive(NativeStaffChatApi api, Runnable changed, WebSocket.Factory sockets) {
        this.api = api; this.changed = changed; this.sockets = sockets;
    }
    NativeChatLive(NativeStaffChatApi api, Runnable changed) { this(api, changed, HTTP); }
    boolean connected() { return connected; }
    void start() { if (!stopped) return; stopped = false; connect(); }
    void stop() { stopped = true; generation++; clear(); }
    private void clear() {
        // Removing every callback also cancels the old join timeout, heartbeat and any pending
        // reconnect.
        connected = false; main.removeCallbacksAndMessages(null);
        if (socket != null) { socket.cancel(); socket = null; }
    }
    private void fail(int g) {
        if (stopped || g != generation) return;
        // Delay is 1000 << attempt, capped at 30 s: attempts 0..4 give 1, 2, 4, 8 and 16 s, and
        // attempt 5 or more gives 32 s, capped to 30 s. attempt is incremented after use.
        generation++; clear(); main.postDelayed(reconnect, Math.min(30000L, 1000L << Math.min(attempt++, 5)));
    }
    private void connect() {
        // Without a valid api this returns without scheduling any retry.
        if (stopped || !api.valid()) return;
        clear(); int g = ++generation;
        auth.execute(() -> {
            try {
                JSONObject ticket = api.rpc("chat_live_ticket", new JSONObject());
                // The result is ignored if stop or a newer connect happened while the ticket was
                // being fetched.
                main.post(() -> { if (!stopped && g == generation) open(ticket, g); });
            } catch (Exception ignored) { main.post(() -> fail(g)); }
        });
    }

    private void open(JSONObject ticket, int g) {
        String pathTopic = ticket.optString("topic");
        // A topic without the expected prefix counts as a failure and goes through backoff.
        if (!pathTopic.startsWith("oms-live:")) { fail(g); return; }
        String topic = "realtime:" + pathTopic; ref = 1;
        // If no ok join reply arrives within 12 s, the attempt fails.
        main.postDelayed(() -> { if (!connected) fail(g); }, 12000);
        Request request = new Request.Builder().url("wss://chat-backend.example/realtime/v1/websocket?apikey=SUPABASE_PUBLISHABLE_KEY&vsn=1.0.0").build();
        socket = sockets.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response res) {
                // Joins as a private channel with broadcast acks and self echo off and presence
                // disabled. ref and join_ref "1" match ref = 1 set in open.
                try { ws.send(new JSONObject().put("topic", topic).put("event", "phx_join").put("ref", "1").put("join_ref", "1").put("payload", new JSONObject().put("config", new JSONObject().put("private", true).put("broadcast", new JSONObject().put("ack", false).put("self", false)).put("presence", new JSONObject().put("enabled", false)))).toString()); }
                catch (Exception ignored) { ws.cancel(); }
            }
            // Listener callbacks arrive off the main thread, so each one is posted to main before
            // touching state.
            @Override public void onMessage(WebSocket ws, String text) { main.post(() -> {
                if (stopped || g != generation) return;
                try {
                    JSONObject m = new JSONObject(text); String event = m.optString("event");
                    if ("phx_reply".equals(event)) {
                        // Any reply that is not ok fails the connection, heartbeat replies
                        // included. A reply without a payload throws, which the catch also turns
                        // into fail.
                        if (!"ok".equals(m.optJSONObject("payload").optString("status"))) { fail(g); return; }
                        if (topic.equals(m.optString("topic")) && !connected) {
                            // Only the first ok reply for the joined topic marks the socket
                            // connected, resets the backoff, runs changed once and starts the
                            // heartbeat.
                            connected = true; attempt = 0; changed.run(); beat(ws, g);
                            // For example, a ticket expiring 10 minutes from now gives a reconnect
                            // after 570000 ms. A ticket that is nearly expired is floored to 1 s.
                            long sleep = Instant.parse(ticket.getString("expires_at")).toEpochMilli() - System.currentTimeMillis() - 30000L;
                            main.postDelayed(reconnect, Math.max(1000L, sleep));
                        } else if ("phoenix".equals(m.optString("topic"))) lastAck = System.currentTimeMillis();
                    }
                    else if ("broadcast".equals(event) && "changed".equals(m.optJSONObject("payload").optString("event"))) changed.run();
                    else if ("phx_error".equals(event) || "phx_close".equals(event)) fail(g);
                } catch (Exception ignored) { fail(g); }
            }); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) { main.post(() -> fail(g)); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { main.post(() -> fail(g)); }
        });
    }
    /**
     * Every 20 s a heartbeat goes out with an increasing ref. With the last ack at t = 0 and none
     * after it, the check at t = 60 s sees more than 45 s and fails.
     */
    private void beat(WebSocket ws, int g) { lastAck = System.currentTimeMillis(); main.postDelayed(new Runnable() { @Override public void run() {
        if (stopped || g != generation) return; if (System.currentTimeMillis() - lastAck > 45000) { fail(g); return; }
        try { ws.send(new JSONObject().put("topic", "phoenix").put("event", "heartbeat").put("payload", new JSONObject()).put("ref", String.valueOf(++ref)).toString()); } catch (Exception e) { fail(g); return; }
        main.postDelayed(this, 20000);
    } }, 20000); }

    /**
     * After stop, any ticket fetch still in flight is ignored because generation has moved on.
     */
    void destroy() { stop(); auth.shutdown(); }
}
