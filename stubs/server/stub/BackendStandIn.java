/*
 * Stand-in for two servers that can't be reached from here: the chat backend
 * (chat-backend.example: rpc functions, the staff-chat function, the realtime socket, media) and
 * the update host (updates.example). It is small but it works: accounts, messages, read state,
 * urgent receipts, attachments, live tickets and sockets, and the update manifest live in memory,
 * and every answer is computed from them. It listens on 127.0.0.1:443 over TLS; runs and tests
 * point the fixed host names here with -Djdk.net.hosts.file and a trust store (see the README).
 */
package stub;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One MockWebServer dispatcher routes every request by Host header and path under this object's
 * lock, and the public helpers and socket callbacks take the same lock, so the in-memory maps and
 * lists change only while synchronized. Fail carries an HTTP status and message that handle turns
 * into a JSON error body. Each send stamps its message with a strictly increasing microsecond
 * time, so created_at plus id gives a total order for paging and read marks. Each new message or
 * read mark pushes an empty "changed" broadcast to the sockets joined for the affected account.
 */
public final class BackendStandIn implements Closeable {
    private static final String KEY = "SUPABASE_PUBLISHABLE_KEY";
    private static final String BASE = "https://chat-backend.example";
    private static final Pattern DATA_URL = Pattern.compile("data:((?:image|video)/[\\w.+-]+);base64,(.*)", Pattern.DOTALL);
    // A fixed six-digit fraction keeps the text order of created_at equal to its time order.
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSX").withZone(ZoneOffset.UTC);

    private static final class Account { String id, name, job, propertyId, propertyName, phone; byte[] avatar; int avatarVersion; }
    private static final class Message {
        String id, from, to, clientId, body, priority, mime = ""; Instant created, read; byte[] bytes; boolean acknowledged;
        boolean before(Instant time, String messageId) { int c = created.compareTo(time); return c < 0 || (c == 0 && id.compareTo(messageId) < 0); }
    }
    private static final class Fail extends Exception { final int code; Fail(int code, String message) { super(message); this.code = code; } }
    private static final class Ticket { final String account; final Instant expires; Ticket(String account, Instant expires) { this.account = account; this.expires = expires; } }
    private static final class Join { final WebSocket socket; final String topic, account; Join(WebSocket socket, String topic, String account) { this.socket = socket; this.topic = topic; this.account = account; } }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, String> mediaTokens = new HashMap<>();
    private final Set<WebSocket> sockets = new HashSet<>();
    private final List<Join> joins = new ArrayList<>();
    private JSONObject manifest;
    private Instant last = Instant.EPOCH;
    private boolean down;

    private BackendStandIn() {}

    /** Starts the stand-in on 127.0.0.1:443 with the key store named by -Dstub.keyStore. */
    public static BackendStandIn start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keyStore"))) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        backend.server.useHttps(tls.getSocketFactory(), false);
        backend.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return backend.handle(request); }
        });
        backend.server.start(InetAddress.getByName("127.0.0.1"), 443);
        return backend;
    }

    @Override public void close() throws IOException {
        synchronized (this) { for (WebSocket socket : sockets) socket.close(1001, "going away"); sockets.clear(); joins.clear(); }
        server.shutdown();
    }

    /** Adds an account and returns its id. */
    public synchronized String account(String displayName, String jobTitle, String propertyId, String propertyName, String phone) {
        Account a = new Account(); a.id = UUID.randomUUID().toString(); a.name = displayName; a.job = jobTitle;
        a.propertyId = propertyId; a.propertyName = propertyName; a.phone = phone;
        accounts.put(a.id, a); return a.id;
    }
    /** Sets an account's profile picture (PNG or JPEG bytes); null removes it. */
    public synchronized void avatar(String accountId, byte[] image) { Account a = accounts.get(accountId); a.avatar = image; a.avatarVersion++; }
    /** The portal's sign-in: returns a new access token for the account. */
    public synchronized String signIn(String accountId) {
        if (!accounts.containsKey(accountId)) throw new IllegalArgumentException("unknown account " + accountId);
        String token = "stub." + UUID.randomUUID(); tokens.put(token, accountId); return token;
    }
    /** Sets the manifest served at https://updates.example/downloads/oms-update.json (null: 404). */
    public synchronized void update(JSONObject manifest) { this.manifest = manifest; }
    /** While down, rpc and chat calls answer 503. */
    public synchronized void down(boolean down) { this.down = down; }
    /** Number of sockets joined to a live topic for the account. */
    public synchronized int joined(String accountId) { int n = 0; for (Join j : joins) if (j.account.equals(accountId)) n++; return n; }

    /** Sends a message from one account to another through the same path as the send action. */
    public String post(String from, String to, String body, String priority) throws Exception {
        try { return send(from, new JSONObject().put("peer", to).put("body", body).put("priority", priority).put("client_id", UUID.randomUUID().toString())).getString("message_id"); }
        catch (Fail fail) { throw new IllegalArgumentException(fail.getMessage()); }
    }
    /** Messages between two accounts, oldest first, as rows seen by a, plus from/to. */
    public synchronized List<JSONObject> messagesBetween(String a, String b) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (Message m : conversation(a, b)) out.add(row(m, a).put("from", m.from).put("to", m.to));
        return out;
    }
    /** The stored attachment bytes of a message, or null. */
    public synchronized byte[] attachment(String messageId) { Message m = find(messageId); return m == null ? null : m.bytes; }
    /** True once the recipient acknowledged the urgent message's receipt. */
    public synchronized boolean acknowledged(String receiptId) { Message m = find(receiptId); return m != null && m.acknowledged; }

    // ---- HTTP ----

    private synchronized MockResponse handle(RecordedRequest request) {
        String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
        HttpUrl url = HttpUrl.get("https://" + host + request.getPath());
        String path = url.encodedPath();
        try {
            if ("updates.example".equals(host)) return updates(request, path);
            if (!"chat-backend.example".equals(host)) throw new Fail(404, "알 수 없는 주소입니다.");
            if (path.equals("/realtime/v1/websocket")) {
                if (!KEY.equals(url.queryParameter("apikey"))) throw new Fail(401, "API 키가 올바르지 않습니다.");
                return new MockResponse().withWebSocketUpgrade(new Live());
            }
            if (path.startsWith("/storage/v1/object/")) return storage(request, url, path);
            if (!"POST".equals(request.getMethod())) throw new Fail(405, "지원하지 않는 요청입니다.");
            if (!KEY.equals(request.getHeader("apikey"))) throw new Fail(401, "API 키가 올바르지 않습니다.");
            String auth = String.valueOf(request.getHeader("Authorization"));
            String me = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (me == null) throw new Fail(401, "로그인이 만료되었습니다. 다시 로그인해주세요.");
            if (down) throw new Fail(503, "서버에 잠시 연결할 수 없습니다.");
            JSONObject body;
            try { String text = request.getBody().readUtf8(); body = new JSONObject(text.isEmpty() ? "{}" : text); }
            catch (Exception e) { throw new Fail(400, "요청 형식이 올바르지 않습니다."); }
            if (path.startsWith("/rest/v1/rpc/")) return json(200, rpc(me, path.substring(13), body));
            if (path.equals("/functions/v1/staff-chat")) return json(200, chat(me, body.optString("action"), body));
            throw new Fail(404, "알 수 없는 주소입니다.");
        } catch (Fail fail) {
            return json(fail.code, new JSONObject(Map.of("message", fail.getMessage())));
        } catch (Exception e) {
            return json(500, new JSONObject(Map.of("message", "서버 오류가 발생했습니다.")));
        }
    }

    private MockResponse updates(RecordedRequest request, String path) throws Fail {
        if (!"GET".equals(request.getMethod())) throw new Fail(405, "지원하지 않는 요청입니다.");
        if (path.equals("/downloads/oms-update.json")) {
            if (manifest == null) throw new Fail(404, "업데이트 정보가 없습니다.");
            return json(200, manifest);
        }
        if (path.startsWith("/downloads/") && path.endsWith(".apk"))
            return bytes("application/vnd.android.package-archive", ("PK stand-in apk " + path).getBytes());
        throw new Fail(404, "파일을 찾을 수 없습니다.");
    }

    private MockResponse storage(RecordedRequest request, HttpUrl url, String path) throws Fail {
        if (!"GET".equals(request.getMethod())) throw new Fail(405, "지원하지 않는 요청입니다.");
        if (path.startsWith("/storage/v1/object/public/avatars/")) {
            Account a = accounts.get(path.substring(34));
            if (a == null || a.avatar == null) throw new Fail(404, "사진을 찾을 수 없습니다.");
            return bytes(a.avatar.length > 1 && (a.avatar[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", a.avatar);
        }
        if (path.startsWith("/storage/v1/object/sign/chat/")) {
            String id = path.substring(29), token = url.queryParameter("token");
            Message m = find(id);
            if (m == null || m.bytes == null || token == null || !id.equals(mediaTokens.get(token))) throw new Fail(404, "파일을 찾을 수 없습니다.");
            return bytes(m.mime, m.bytes);
        }
        throw new Fail(404, "파일을 찾을 수 없습니다.");
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }
    private static MockResponse bytes(String type, byte[] data) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(data));
    }

    // ---- rpc and chat ----

    private JSONObject rpc(String me, String fn, JSONObject args) throws Exception {
        switch (fn) {
            case "chat_live_ticket": {
                String ticket = UUID.randomUUID().toString(); Instant expires = Instant.now().plus(10, ChronoUnit.MINUTES);
                tickets.put(ticket, new Ticket(me, expires));
                return new JSONObject().put("topic", "oms-live:" + ticket).put("expires_at", expires.toString());
            }
            case "staff_chat_peer_profile": {
                Account a = account(args.optString("p_peer"));
                return new JSONObject().put("profile", new JSONObject().put("id", a.id).put("display_name", a.name).put("job_title", a.job)
                    .put("property_name", a.propertyName).put("contact_phone", a.phone).put("profile_image", image(a)));
            }
            case "acknowledge_message_receipt": {
                Message m = find(args.optString("p_receipt_id"));
                if (m == null || !"urgent".equals(m.priority) || !m.to.equals(me)) throw new Fail(404, "확인할 알림을 찾을 수 없습니다.");
                m.acknowledged = true;
                return new JSONObject().put("ok", true);
            }
            default: throw new Fail(404, "알 수 없는 기능입니다.");
        }
    }

    private JSONObject chat(String me, String action, JSONObject body) throws Exception {
        switch (action) {
            case "messages": return messages(me, body);
            case "send": return send(me, body);
            case "read_room": {
                Account peer = account(body.optString("peer"));
                Message through = find(body.optString("through_id"));
                if (through == null || !conversation(me, peer.id).contains(through)) throw new Fail(404, "메시지를 찾을 수 없습니다.");
                boolean changed = false; Instant now = Instant.now();
                for (Message m : messages) if (m.from.equals(peer.id) && m.to.equals(me) && m.read == null && !through.before(m.created, m.id)) { m.read = now; changed = true; }
                if (changed) notify(peer.id);
                return new JSONObject().put("ok", true);
            }
            case "rooms": {
                Map<String, JSONObject> rooms = new LinkedHashMap<>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Message m = messages.get(i);
                    if (!m.from.equals(me) && !m.to.equals(me)) continue;
                    Account peer = accounts.get(m.from.equals(me) ? m.to : m.from);
                    JSONObject room = rooms.get(peer.id);
                    if (room == null) rooms.put(peer.id, room = new JSONObject().put("peer", peer.id).put("name", peer.name).put("unread", 0)
                        .put("preview", m.body).put("updated_at", TIME.format(m.created)).put("property_id", peer.propertyId)
                        .put("property_name", peer.propertyName).put("profile_image", image(peer)));
                    if (m.to.equals(me) && m.read == null) room.put("unread", room.getInt("unread") + 1);
                }
                return new JSONObject().put("rooms", new JSONArray(rooms.values()));
            }
            case "media": {
                Account peer = account(body.optString("peer"));
                Message m = find(body.optString("message_id"));
                if (m == null || m.bytes == null || !conversation(me, peer.id).contains(m)) throw new Fail(404, "첨부 파일을 찾을 수 없습니다.");
                String token = UUID.randomUUID().toString(); mediaTokens.put(token, m.id);
                return new JSONObject().put("url", BASE + "/storage/v1/object/sign/chat/" + m.id + "?token=" + token).put("attachment_type", m.mime);
            }
            default: throw new Fail(400, "알 수 없는 요청입니다.");
        }
    }

    private JSONObject messages(String me, JSONObject body) throws Exception {
        Account peer = account(body.optString("peer"));
        List<Message> all = conversation(me, peer.id);
        if (body.has("before_time")) {
            Instant time; try { time = Instant.parse(body.getString("before_time")); } catch (Exception e) { throw new Fail(400, "잘못된 기준 시각입니다."); }
            String id = body.optString("before_id"); List<Message> older = new ArrayList<>();
            for (Message m : all) if (m.before(time, id)) older.add(m);
            all = older;
        }
        JSONArray rows = new JSONArray();
        for (Message m : all.subList(Math.max(0, all.size() - 50), all.size())) rows.put(row(m, me));
        JSONArray receipts = new JSONArray(), ids = body.optJSONArray("receipt_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Message m = find(ids.optString(i));
            if (m != null && m.from.equals(me) && m.to.equals(peer.id) && m.read != null) receipts.put(new JSONObject().put("id", m.id).put("read_at", TIME.format(m.read)));
        }
        return new JSONObject().put("messages", rows).put("receipts", receipts).put("can_send", !peer.id.equals(me))
            .put("peer", new JSONObject().put("display_name", peer.name).put("profile_image", image(peer)));
    }

    private synchronized JSONObject send(String me, JSONObject body) throws Exception {
        Account peer = account(body.optString("peer"));
        String clientId = body.optString("client_id"), text = body.optString("body"), priority = body.optString("priority", "normal");
        if (clientId.isEmpty()) throw new Fail(400, "요청 형식이 올바르지 않습니다.");
        for (Message m : messages) if (m.from.equals(me) && m.clientId.equals(clientId)) return new JSONObject().put("message_id", m.id).put("message", row(m, me));
        if (peer.id.equals(me)) throw new Fail(400, "자신에게는 메시지를 보낼 수 없습니다.");
        if (text.trim().isEmpty()) throw new Fail(400, "메시지 내용을 입력해주세요.");
        if (text.length() > 2000) throw new Fail(400, "메시지는 2000자까지 보낼 수 있습니다.");
        if (!priority.equals("normal") && !priority.equals("urgent")) throw new Fail(400, "알 수 없는 중요도입니다.");
        Message m = new Message(); String photo = body.optString("photo");
        if (!photo.isEmpty()) {
            Matcher d = DATA_URL.matcher(photo);
            try { if (!d.matches() || (m.bytes = Base64.getDecoder().decode(d.group(2))).length == 0) throw new IllegalArgumentException(); }
            catch (IllegalArgumentException e) { throw new Fail(400, "첨부 파일을 읽을 수 없습니다."); }
            m.mime = d.group(1);
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.MICROS);
        last = now.isAfter(last) ? now : last.plus(1, ChronoUnit.MICROS);
        m.id = UUID.randomUUID().toString(); m.from = me; m.to = peer.id; m.clientId = clientId; m.body = text; m.priority = priority; m.created = last;
        messages.add(m);
        notify(peer.id);
        return new JSONObject().put("message_id", m.id).put("message", row(m, me));
    }

    private Account account(String id) throws Fail {
        Account a = accounts.get(id);
        if (a == null) throw new Fail(404, "대화 상대를 찾을 수 없습니다.");
        return a;
    }
    private Message find(String id) { for (Message m : messages) if (m.id.equals(id)) return m; return null; }
    private List<Message> conversation(String a, String b) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) if ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a))) out.add(m);
        return out;
    }
    private JSONObject row(Message m, String viewer) throws Exception {
        boolean mine = m.from.equals(viewer);
        return new JSONObject().put("id", m.id).put("client_id", mine ? m.clientId : "").put("body", m.body).put("priority", m.priority)
            .put("created_at", TIME.format(m.created)).put("mine", mine).put("read_at", m.read == null ? JSONObject.NULL : TIME.format(m.read))
            .put("attachment_type", m.mime);
    }
    private static String image(Account a) { return a.avatar == null ? "" : BASE + "/storage/v1/object/public/avatars/" + a.id + "?v=" + a.avatarVersion; }

    // ---- realtime ----

    private void notify(String account) {
        for (Join j : joins) if (j.account.equals(account)) try {
            j.socket.send(new JSONObject().put("topic", j.topic).put("event", "broadcast").put("payload", new JSONObject().put("event", "changed").put("payload", new JSONObject())).toString());
        } catch (Exception ignored) {}
    }

    private final class Live extends WebSocketListener {
        @Override public void onOpen(WebSocket ws, Response response) { synchronized (BackendStandIn.this) { sockets.add(ws); } }
        @Override public void onMessage(WebSocket ws, String text) {
            synchronized (BackendStandIn.this) {
                try {
                    JSONObject frame = new JSONObject(text); String topic = frame.optString("topic"), event = frame.optString("event"); String status;
                    if ("heartbeat".equals(event) && "phoenix".equals(topic)) status = "ok";
                    else if ("phx_join".equals(event)) {
                        Ticket t = topic.startsWith("realtime:oms-live:") ? tickets.get(topic.substring(18)) : null;
                        status = t != null && t.expires.isAfter(Instant.now()) ? "ok" : "error";
                        if (status.equals("ok")) joins.add(new Join(ws, topic, t.account));
                    } else return;
                    ws.send(new JSONObject().put("topic", topic).put("event", "phx_reply").put("ref", frame.opt("ref")).put("join_ref", frame.opt("join_ref"))
                        .put("payload", new JSONObject().put("status", status).put("response", new JSONObject())).toString());
                } catch (Exception e) { ws.close(1003, "bad frame"); }
            }
        }
        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); gone(ws); }
        @Override public void onClosed(WebSocket ws, int code, String reason) { gone(ws); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response response) { gone(ws); }
        private void gone(WebSocket ws) { synchronized (BackendStandIn.this) { sockets.remove(ws); joins.removeIf(j -> j.socket == ws); } }
    }
}
