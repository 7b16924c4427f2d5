/*
 * Stores outgoing chat messages per account as a JSON array in outbox.json under the account's
 * scope folder, and sends them one at a time, in list order, through api.chat("send") on one
 * worker thread. An item moves from queued to sending and then to sent or failed. A sent item
 * keeps the server's message until acknowledge finds it in server data; then the item is removed
 * and its attachment file deleted. Every change notifies listeners on the main thread, and after a
 * failure the next pass is delayed by a backoff. Instances are cached per scope, and
 * clearInstances closes all of them.
 */
package com.veltavio.guesthousemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account-scoped durable outbox for chat messages and attachments. Attachment files are deleted once the server acknowledges the sent message. */
final class NativeChatOutbox {
    /**
     * One instance per api.scope, so every caller shares one list, one lock and one file.
     */
    private static final Map<String, NativeChatOutbox> instances = new HashMap<>();

    private final NativeStaffChatApi api;
    private final AtomicFile disk;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final List<JSONObject> items = new ArrayList<>();
    private final Set<Runnable> listeners = new HashSet<>();
    /**
     * running allows only one send in flight. closed makes persist throw and pump return.
     */
    private boolean running, closed;
    private final Runnable retry = this::pump;

    static synchronized NativeChatOutbox get(Context context, NativeStaffChatApi api) throws Exception {
        NativeChatOutbox value = instances.get(api.scope);
        // If the constructor throws, for example on an unreadable file, nothing is cached and the
        // next call tries again.
        if (value == null) instances.put(api.scope, value = new NativeChatOutbox(context.getApplicationContext(), api));
        return value;
    }
    static synchronized void clearInstances() { for (NativeChatOutbox value : instances.values()) { value.closed = true; value.main.removeCallbacksAndMessages(null); value.sender.shutdownNow(); } instances.clear(); }

    // 현재 계정 범위의 큐 파일이 있으면 백그라운드 스레드에서 전송을 재개합니다.
    static void resume(Context context) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                NativeStaffChatApi api = new NativeStaffChatApi(app);
                // Builds an instance only when a queue file exists, so no folder is created for
                // accounts with nothing queued.
                if (new File(app.getFilesDir(), "staff-chat-drafts/" + api.scope + "/outbox.json").exists()) get(app, api).pump();
            } catch (Exception ignored) { }
        }, "oms-outbox-resume").start();
    }

    private NativeChatOutbox(Context context, NativeStaffChatApi api) throws Exception {
        this.api = api;
        File dir = new File(context.getFilesDir(), "staff-chat-drafts/" + api.scope);
        dir.mkdirs(); disk = new AtomicFile(new File(dir, "outbox.json"));
        if (disk.getBaseFile().exists()) {
            JSONArray array = new JSONArray(new String(disk.readFully(), StandardCharsets.UTF_8));
            for (int i=0;i<array.length();i++) items.add(array.getJSONObject(i));
        }
    }

    synchronized void observe(Runnable listener) { listeners.add(listener); }
    synchronized void unobserve(Runnable listener) { listeners.remove(listener); }
    private void changed() {
        // Listeners are copied under the lock so they can observe or unobserve while being
        // notified. They always run on the main thread.
        List<Runnable> copy; synchronized(this) { copy = new ArrayList<>(listeners); }
        main.post(() -> { for (Runnable listener : copy) listener.run(); });
    }

    private synchronized void persist() throws Exception {
        if (closed) throw new IOException("Queue closed");
        FileOutputStream out = null;
        try {
            // AtomicFile writes to a temporary file and swaps it in on finishWrite. failWrite
            // discards a partial write and keeps the previous file.
            out = disk.startWrite();
            out.write(new JSONArray(items).toString().getBytes(StandardCharsets.UTF_8));
            disk.finishWrite(out);
        }
        catch (Exception error) { if (out != null) disk.failWrite(out); throw error; }
    }

    synchronized void enqueue(String peer, String body, String priority, File file, String type) throws Exception {
        // client_id is a fresh UUID that travels with the send, so acknowledge can match the
        // server row to this item. No attachment is stored as "".
        JSONObject item = new JSONObject().put("client_id", UUID.randomUUID().toString()).put("peer", peer).put("body", body).put("priority", priority).put("file", file == null ? "" : file.getCanonicalPath()).put("attachment_type", type).put("created_at", Instant.now().toString()).put("status", "queued");
        items.add(item);
        try { persist(); }
        catch (Exception error) { items.remove(item); throw error; }
        changed(); pump();
    }

    synchronized List<JSONObject> rows(String peer) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items) if (peer.equals(item.optString("peer"))) {
            try {
                // 전송 성공 전에는 서버 행이 없으므로 로컬 id로 대기용 행을 만듭니다.
                JSONObject row = item.optJSONObject("message");
                // Before sending succeeds there is no server row, so a copy gets id
                // "local:<client_id>", mine true, and its status as pending. After success the
                // stored server message is returned instead.
                if (row == null) row = new JSONObject(item.toString()).put("id", "local:" + item.getString("client_id")).put("mine", true).put("pending", item.optString("status"));
                // Returns copies, so callers cannot change queued items.
                out.add(new JSONObject(row.toString()));
            } catch (Exception ignored) { }
        }
        return out;
    }

    synchronized void acknowledge(JSONArray ids) {
        if (ids == null) return;
        Set<String> server = new HashSet<>(), client = new HashSet<>();
        // Each entry is an object whose id is matched against message_id and whose client_id is
        // matched against client_id; either match counts.
        for (int i=0;i<ids.length();i++) { JSONObject item = ids.optJSONObject(i); if (item != null) { server.add(item.optString("id")); client.add(item.optString("client_id")); } }
        List<JSONObject> removed = new ArrayList<>();
        // Only sent items are removed. Queued or failed items with a matching id stay.
        for (JSONObject item : items) if ("sent".equals(item.optString("status")) && (server.contains(item.optString("message_id")) || client.contains(item.optString("client_id")))) removed.add(item);
        if (removed.isEmpty()) return;
        items.removeAll(removed);
        // Files are deleted only after the shorter list has been written. If the write fails,
        // addAll puts the items back at the end of the list.
        try { persist(); for (JSONObject item : removed) { String path = item.optString("file"); if (!path.isEmpty()) new File(path).delete(); } }
        catch (Exception ignored) { items.addAll(removed); }
    }

    synchronized void retry(String clientId) {
        // Unblocks and requeues the item but keeps its attempts count.
        for (JSONObject item : items) if (clientId.equals(item.optString("client_id"))) { try { item.put("blocked", false).put("status", "queued"); persist(); } catch (Exception ignored) {} }
        pump();
    }

    synchronized void pump() {
        if (closed || running || !api.valid()) return;
        // The first item not yet sent is the only candidate. While it is blocked nothing is sent,
        // and the items behind it wait until retry clears the block.
        JSONObject candidate=null; for (JSONObject item : items) if (!"sent".equals(item.optString("status"))) { candidate=item; break; }
        if (candidate==null || candidate.optBoolean("blocked")) return;
        main.removeCallbacks(retry);
        running=true; JSONObject item=candidate;
        sender.execute(() -> {
            boolean retryable = false;
            try {
                // sending is written before the network call. If the process dies here, the item
                // still counts as unsent on reload and is sent again with the same client_id.
                synchronized(this) { item.put("status","sending"); persist(); }
                changed();
                JSONObject body = new JSONObject().put("peer", item.getString("peer")).put("body", item.getString("body")).put("priority", item.getString("priority")).put("client_id", item.getString("client_id"));
                String path = item.optString("file"); String type = item.optString("attachment_type");
                if (!path.isEmpty()) {
                    File file = new File(path);
                    // Videos may be up to 20 MiB and other files up to 1.5 MiB. A missing or
                    // oversized file throws a ChatException, and the catch sets blocked from its
                    // retryable flag.
                    if (!file.exists() || file.length()> (type.startsWith("video/") ? 20*1024*1024 : 1536*1024)) throw new NativeStaffChatApi.ChatException("첨부 파일을 확인해주세요.", false);
                    byte[] bytes = new byte[(int)file.length()];
                    try (DataInputStream input = new DataInputStream(new FileInputStream(file))) { input.readFully(bytes); }
                    // Sent inline as a data URL, for example "data:image/jpeg;base64,...".
                    body.put("photo", "data:" + type + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
                }
                JSONObject response = api.chat("send", body);
                // A success stores the server's id and row and resets attempts.
                synchronized(this) { item.put("message_id", response.getString("message_id")).put("message", response.optJSONObject("message")).put("status","sent").put("attempts",0); persist(); }
            } catch (Exception error) { retryable = true; synchronized(this) { try { item.put("status","failed").put("blocked", error instanceof NativeStaffChatApi.ChatException && !((NativeStaffChatApi.ChatException)error).retryable).put("attempts", item.optInt("attempts")+1); persist(); } catch (Exception ignored) { } } }
            finally {
                // retryable is set for every caught exception, blocked or not. It only picks the
                // delay below.
                synchronized(this) { running=false; }
                changed();
                // 실패했을 때만 백오프 후 재시도하고, 성공하면 다음 항목을 바로 보냅니다.
                final boolean delay = retryable;
                // After a failure, attempts 1 waits 2 s, 3 waits 8 s, and 5 or more is capped at
                // 30 s. After a success the next pass runs at once.
                main.post(() -> { main.removeCallbacks(retry); main.postDelayed(retry, delay ? Math.min(30000L,1000L<<Math.min(item.optInt("attempts"),5)) : 0L); });
            }
        });
    }
}
