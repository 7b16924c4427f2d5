/*
 * Checks chat rules that need no running screen. It tests how NativeStaffChatState merges message
 * rows, picks read-receipt ids, reads contract markers and replaces sticker tokens, and which
 * picked files NativeChatUpload refuses. Picked files reach the upload through a content provider
 * that picked registers. Video lengths come from ShadowMediaMetadataRetriever metadata that video
 * attaches while the upload copies the stream. Each test gets a fresh fixture, closed afterwards.
 */
package com.veltavio.guesthousemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRulesTest {
    private ChatFixture chat;

    @Before public void start() throws Exception { chat = new ChatFixture(); }
    @After public void stop() throws Exception { chat.close(); }

    /** A document picker's result: a content Uri with this type and content. */
    static Uri picked(String type, InputStream content) {
        // The provider only reports types: getType drops the leading slash of the path, so a path
        // of /image/png reports image/png. The content comes from the stream registered below.
        ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return u.getPath().substring(1); }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // The nanoTime query gives each call its own Uri without changing the path the type is
        // read from.
        Uri uri = Uri.parse("content://picker/" + type + "?" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, content);
        return uri;
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static JSONObject row(String id, String time, boolean mine) throws Exception {
        return new JSONObject().put("id", id).put("created_at", "2024-05-01T" + time).put("mine", mine).put("read_at", JSONObject.NULL);
    }

    private static String ids(NativeStaffChatState state) {
        String ids = "";
        for (JSONObject message : state.messages) ids += message.optString("id");
        return ids;
    }

    @Test
    public void stateKeepsTimeOrderWithoutDuplicatesAndWrapsReceipts() throws Exception {
        NativeStaffChatState state = new NativeStaffChatState();
        // a and b share a time and come out as a, b, ahead of c, which is a tenth of a second
        // later; the row without an id is dropped. Merging a again returns false. A later merge
        // puts d first, and the new body for b replaces the old row rather than adding one.
        assertTrue(state.merge(new JSONArray().put(row("c", "10:00:00.100Z", true)).put(row("b", "10:00:00Z", false))
                .put(row("a", "10:00:00Z", true)).put(new JSONObject().put("body", "no id"))));
        assertEquals("abc", ids(state));
        assertEquals(3, state.messages.size());
        assertFalse(state.merge(new JSONArray().put(row("a", "10:00:00Z", true))));
        assertTrue(state.merge(new JSONArray().put(row("d", "09:59:59Z", true)).put(row("b", "10:00:00Z", false).put("body", "고침"))));
        assertEquals("dabc", ids(state));
        assertEquals("고침", state.messages.get(2).getString("body"));

        // Only own messages count, here d, a, c. The first argument is a start index that wraps
        // modulo their number, and the second caps the count: start 2, count 2 gives c, d; start 7
        // is 7 mod 3 = 1, giving a, c, d.
        assertEquals("[\"d\",\"a\"]", state.receiptIds(0, 2).toString());
        assertEquals("[\"c\",\"d\"]", state.receiptIds(2, 2).toString());
        assertEquals("[\"a\",\"c\",\"d\"]", state.receiptIds(7, 200).toString());
        assertEquals(0, new NativeStaffChatState().receiptIds(3, 200).length());

        JSONArray receipts = new JSONArray().put(row("a", "10:05:00Z", true).put("read_at", "2024-05-01T10:05:00Z")).put(row("c", "", true)).put(row("zz", "", true).put("read_at", "x"));
        // a gets its read_at, c's stays null and the unknown zz is ignored; repeating the same
        // receipts changes nothing. Read messages then drop out of the receipt ids.
        assertTrue(state.mergeReceipts(receipts));
        assertFalse(state.mergeReceipts(receipts));
        assertEquals("2024-05-01T10:05:00Z", state.messages.get(1).getString("read_at"));
        assertEquals("[\"d\",\"c\"]", state.receiptIds(0, 200).toString());
    }

    @Test
    public void contractMarkerAndStickerTokensBecomeReadableText() {
        String body = "근로계약서를 보냈습니다 [[contract:c-2024_07]] [[shiba:02]]";
        // contract returns the id after the contract: prefix. clean drops the marker and turns the
        // sticker token into its caption, keeping both spaces around it.
        assertEquals("c-2024_07", NativeStaffChatState.contract(body));
        assertEquals("근로계약서를 보냈습니다  시바 고마워요", NativeStaffChatState.clean(body));
        assertNull(NativeStaffChatState.contract("[[contract:no spaces]]"));
        assertNull(NativeStaffChatState.contract(null));
        // Tokens 00 and 29 stay literal while 28 is captioned, so only numbers the state knows are
        // replaced.
        assertEquals("[[shiba:00]] [[shiba:29]] 시바 잘 자요", NativeStaffChatState.clean("[[shiba:00]] [[shiba:29]] [[shiba:28]]"));
    }

    @Test
    public void uploadRejectsNonMediaUnreadablePhotosAndVideosOverThreeMinutes() throws Exception {
        File drafts = new File(chat.context.getFilesDir(), "drafts");
        assertEquals("사진이나 동영상을 선택해주세요.", prepare(picked("application/pdf", new ByteArrayInputStream("%PDF-1.4".getBytes())), drafts));
        // 64 zero bytes labelled as PNG fail to decode.
        assertEquals("사진을 열지 못했습니다. JPG·PNG 사진으로 다시 선택해주세요.", prepare(picked("image/png", new ByteArrayInputStream(new byte[64])), drafts));
        assertEquals("동영상은 3분 이하로 선택해주세요.", prepare(picked("video/mp4", video(drafts, "180001")), drafts));
        // Refused copies are removed from drafts. 180000 ms passes where 180001 fails, so exactly
        // three minutes is allowed.
        assertEquals(0, drafts.list().length);
        assertEquals("video/mp4", prepare(picked("video/mp4", video(drafts, "180000")), drafts));
    }

    /** Content whose copy in `drafts` reads as a 1080p video of the given length. */
    private static InputStream video(File drafts, String millis) {
        // Each read tags every file already in drafts with the length and a 1920×1080 size, so the
        // upload's copy carries that metadata.
        return new ByteArrayInputStream(new byte[4096]) {
            @Override public synchronized int read(byte[] buffer, int offset, int length) {
                for (File copy : drafts.listFiles()) {
                    ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
                    ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
                    ShadowMediaMetadataRetriever.addMetadata(copy.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
                }
                return super.read(buffer, offset, length);
            }
        };
    }

    private String prepare(Uri uri, File drafts) {
        // A one-slot array lets the callbacks hand back a result. It holds the MIME type on
        // success, the string empty for a zero-length output, or the failure message; status
        // updates are ignored.
        String[] result = new String[1];
        NativeChatUpload upload = new NativeChatUpload(chat.context);
        upload.prepare(uri, drafts, new NativeChatUpload.Callback() {
            @Override public void done(File output, String mimeType) { result[0] = output.length() > 0 ? mimeType : "empty"; }
            @Override public void failed(String message) { result[0] = message; }
            @Override public void status(String message) { }
        });
        ChatFixture.await(() -> result[0] != null);
        upload.close();
        return result[0];
    }
}
