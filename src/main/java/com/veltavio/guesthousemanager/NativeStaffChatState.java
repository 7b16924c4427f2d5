package com.veltavio.guesthousemanager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The loaded messages of one room, oldest first by `created_at`, then `id`. */
final class NativeStaffChatState {
    /** A contract notice carries "[[contract:<id>]]" in its body; the app shows a button for it instead. */
    static final Pattern CONTRACT = Pattern.compile("\\[\\[contract:([A-Za-z0-9_-]{1,64})\\]\\]");
    private static final Comparator<JSONObject> ORDER =
            Comparator.comparing(NativeStaffChatState::time).thenComparing(message -> message.optString("id"));
    final List<JSONObject> messages = new ArrayList<>();

    void clear() { messages.clear(); }

    /** Adds new rows and replaces changed ones by id. Returns whether anything changed. */
    boolean merge(JSONArray incoming) {
        if (incoming == null) return false;
        boolean changed = false;
        for (int i = 0; i < incoming.length(); i++) {
            JSONObject row = incoming.optJSONObject(i);
            if (row == null || row.optString("id").isEmpty()) continue;
            int at = find(row.optString("id"));
            if (at < 0) messages.add(row);
            else if (!messages.get(at).toString().equals(row.toString())) messages.set(at, row);
            else continue;
            changed = true;
        }
        if (changed) messages.sort(ORDER);
        return changed;
    }

    /**
     * Up to `max` ids of own messages not yet read, starting at `cursor`. The caller only ever adds
     * to the cursor, so it is taken modulo the count and wraps to the start.
     */
    JSONArray receiptIds(int cursor, int max) {
        List<String> unread = new ArrayList<>();
        for (JSONObject message : messages) if (message.optBoolean("mine") && message.isNull("read_at")) unread.add(message.optString("id"));
        JSONArray ids = new JSONArray();
        for (int i = 0; i < Math.min(max, unread.size()); i++) ids.put(unread.get((Math.floorMod(cursor, unread.size()) + i) % unread.size()));
        return ids;
    }

    /** Applies [{id, read_at}]. Returns whether any message changed. */
    boolean mergeReceipts(JSONArray receipts) {
        if (receipts == null) return false;
        boolean changed = false;
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.optJSONObject(i);
            if (receipt == null || receipt.isNull("read_at")) continue;
            int at = find(receipt.optString("id"));
            if (at < 0 || receipt.optString("read_at").equals(messages.get(at).optString("read_at"))) continue;
            try { messages.get(at).put("read_at", receipt.optString("read_at")); changed = true; } catch (Exception ignored) {}
        }
        return changed;
    }

    /** Messages with a photo or video, in order. */
    List<JSONObject> media() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject message : messages) {
            String type = message.optString("attachment_type");
            if (type.startsWith("image/") || type.startsWith("video/")) out.add(message);
        }
        return out;
    }

    /** The text a reader sees: no contract marker, stickers as their labels. */
    static String clean(String body) {
        return body == null ? "" : NativeShibaStickers.preview(CONTRACT.matcher(body).replaceAll("")).trim();
    }

    static String contract(String body) {
        Matcher match = CONTRACT.matcher(body == null ? "" : body);
        return match.find() ? match.group(1) : null;
    }

    private int find(String id) {
        for (int i = 0; i < messages.size(); i++) if (id.equals(messages.get(i).optString("id"))) return i;
        return -1;
    }

    /** Unparsable times sort first. */
    private static Instant time(JSONObject message) {
        try { return Instant.parse(message.optString("created_at")); } catch (Exception ignored) { return Instant.MIN; }
    }
}
