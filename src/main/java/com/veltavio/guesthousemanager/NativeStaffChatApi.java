package com.veltavio.guesthousemanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Staff chat backend client for the account the portal handed over (see AttendanceActivity).
 * The session lives in the "omg_push" preferences beside the current property id.
 */
final class NativeStaffChatApi {
    static final String BASE = "https://chat-backend.example";
    private static final String KEY = "SUPABASE_PUBLISHABLE_KEY";
    private final SharedPreferences prefs;
    private final String token;
    /** The signed-in account id, checked to be a UUID, so it is safe in a file path. */
    final String scope;

    static final class ChatException extends Exception {
        final boolean retryable;
        ChatException(String message, boolean retryable) { super(message); this.retryable = retryable; }
    }

    NativeStaffChatApi(Context context) throws Exception {
        prefs = context.getApplicationContext().getSharedPreferences("omg_push", Context.MODE_PRIVATE);
        token = prefs.getString("chat_token", "");
        scope = prefs.getString("chat_user", "");
        if (token.isEmpty() || !validPeer(scope)) throw new Exception("로그인 후 다시 시도해주세요.");
    }

    /** False once this account signed out or another one signed in. */
    boolean valid() { return token.equals(prefs.getString("chat_token", "")) && scope.equals(prefs.getString("chat_user", "")); }

    static boolean validPeer(String peer) { return peer != null && peer.matches("[0-9a-fA-F-]{36}"); }

    JSONObject rpc(String fn, JSONObject args) throws Exception { return post("/rest/v1/rpc/" + fn, args); }

    JSONObject chat(String action, JSONObject body) throws Exception {
        return post("/functions/v1/staff-chat", new JSONObject(body.toString()).put("action", action));
    }

    /** 4xx answers are final; network failures and 5xx may be retried. */
    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection con;
        int code; String text;
        try {
            con = (HttpURLConnection) new URL(BASE + path).openConnection();
            con.setConnectTimeout(15000); con.setReadTimeout(30000); con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("apikey", KEY);
            con.setRequestProperty("Authorization", "Bearer " + token);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            code = con.getResponseCode();
            try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) { text = new String(read(in), StandardCharsets.UTF_8); }
            finally { con.disconnect(); }
        } catch (IOException error) {
            throw new ChatException("연결을 확인하고 다시 시도해주세요.", true);
        }
        JSONObject json;
        try { json = new JSONObject(text.isEmpty() ? "{}" : text); } catch (Exception error) { json = new JSONObject(); }
        if (code >= 400) {
            String message = json.optString("message", json.optString("error"));
            throw new ChatException(message.isEmpty() ? "요청을 처리하지 못했습니다. 잠시 후 다시 시도해주세요." : message, code >= 500);
        }
        return json;
    }

    /** The whole stream; empty for none. Also used for media downloads. */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        byte[] buffer = new byte[8192]; int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
