package com.veltavio.guesthousemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Loads avatars and chat attachments off the main thread. Each view remembers only its latest
 * request, so a result for a view that was bound again since is dropped.
 */
final class NativeStaffChatMedia {
    private final NativeStaffChatApi api;
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Main thread only. */
    private final Map<View, Object> latest = new WeakHashMap<>();
    /** Decoded images by "avatar:<url>" or message id, so rebuilt rows show them at once. */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private volatile boolean closed;

    NativeStaffChatMedia(NativeStaffChatApi api) { this.api = api; }

    /** An empty url clears the view, so the initial behind it shows. */
    void avatar(ImageView view, String url) {
        Object request = start(view);
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        String key = "avatar:" + url;
        if (show(view, key)) return;
        run(() -> {
            byte[] bytes;
            try (InputStream in = open(url)) { bytes = NativeStaffChatApi.read(in); }
            return decode(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sample(bytes, 256)));
        }, key, bitmap -> { if (current(view, request)) view.setImageBitmap(bitmap); });
    }

    /** Shows a sent photo, or a frame of a sent video where one can be had. */
    void bind(ImageView view, String peer, String messageId, boolean video) {
        Object request = start(view);
        view.setImageDrawable(null);
        if (show(view, messageId)) return;
        File cache = cacheFile(view, messageId);
        run(() -> {
            File file = download(cache, peer, messageId);
            if (!video) return decode(BitmapFactory.decodeFile(file.getPath(), sample(file, 1600)));
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try { retriever.setDataSource(file.getPath()); return retriever.getFrameAtTime(); }
            finally { try { retriever.release(); } catch (Exception ignored) {} }
        }, messageId, bitmap -> { if (current(view, request)) view.setImageBitmap(bitmap); });
    }

    /** For the viewer's playback: the downloaded file, or null on failure, delivered on the main thread unless `owner` was re-bound. */
    void file(View owner, String peer, String messageId, Consumer<File> done) {
        Object request = start(owner);
        File cache = cacheFile(owner, messageId);
        if (closed) return;
        worker.execute(() -> {
            File file;
            try { file = download(cache, peer, messageId); } catch (Exception error) { file = null; }
            File result = file;
            main.post(() -> { if (current(owner, request)) done.accept(result); });
        });
    }

    void close() { closed = true; worker.shutdownNow(); main.removeCallbacksAndMessages(null); }

    private interface Load { Bitmap get() throws Exception; }

    private Object start(View view) { Object request = new Object(); latest.put(view, request); return request; }

    private boolean current(View view, Object request) { return !closed && latest.get(view) == request; }

    private boolean show(ImageView view, String key) {
        Bitmap cached = memory.get(key);
        if (cached != null) view.setImageBitmap(cached);
        return cached != null;
    }

    private void run(Load load, String key, Consumer<Bitmap> done) {
        if (closed) return;
        worker.execute(() -> {
            Bitmap bitmap;
            try { bitmap = load.get(); } catch (Exception error) { return; }
            if (bitmap == null) return;
            memory.put(key, bitmap);
            main.post(() -> done.accept(bitmap));
        });
    }

    /** Attachments are cached per account under the app cache dir, keyed by message id. */
    private File cacheFile(View view, String messageId) {
        File directory = new File(view.getContext().getCacheDir(), "staff-chat-media/" + api.scope);
        return new File(directory, messageId.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    private File download(File cache, String peer, String messageId) throws Exception {
        if (cache.isFile()) return cache;
        JSONObject signed = api.chat("media", new JSONObject().put("peer", peer).put("message_id", messageId));
        cache.getParentFile().mkdirs();
        // Written to a temporary file first, so a partial download is never taken from the cache.
        File part = File.createTempFile("part-", ".tmp", cache.getParentFile());
        try (InputStream in = open(signed.getString("url")); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[32768]; int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        } catch (Exception error) { part.delete(); throw error; }
        if (!part.renameTo(cache) && !cache.isFile()) { part.delete(); throw new IOException("저장하지 못했습니다."); }
        part.delete();
        return cache;
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
        if (connection.getResponseCode() >= 400) { connection.disconnect(); throw new IOException("HTTP " + connection.getResponseCode()); }
        return connection.getInputStream();
    }

    private static Bitmap decode(Bitmap bitmap) throws IOException {
        if (bitmap == null) throw new IOException("이미지를 열지 못했습니다.");
        return bitmap;
    }

    /** Halves the decode size until the longer side fits in `limit` pixels. */
    private static BitmapFactory.Options sample(Object source, int limit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (source instanceof File) BitmapFactory.decodeFile(((File) source).getPath(), options);
        else BitmapFactory.decodeByteArray((byte[]) source, 0, ((byte[]) source).length, options);
        int longer = Math.max(options.outWidth, options.outHeight), scale = 1;
        while (longer / scale > limit) scale *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return options;
    }
}
