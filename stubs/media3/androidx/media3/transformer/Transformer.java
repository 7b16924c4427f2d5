// Plain stand-in for media3-transformer/effect, which no registry serves here; written from the
// calls in NativeChatUpload, with only those members.
// It cannot re-encode: the export copies the source file (a local file Uri) to the output path on
// a background thread, so effects (Presentation height), mime types and encoder settings are
// recorded but not applied. Listener callbacks run on the main looper; none follows cancel().
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Imitates media3's Transformer only by copying: start copies the bytes of a file-scheme source
 * Uri to the output path on its own thread, where the real class decodes, applies effects,
 * re-encodes and also reads content and network Uris; any other scheme here ends in onError.
 * Progress is the share of bytes copied, so an empty source stays at 0.
 */
public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) { }
        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) { }
    }

    public final String videoMimeType, audioMimeType;
    public final DefaultEncoderFactory encoderFactory;
    private final List<Listener> listeners;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running, cancelled;
    private volatile int progress;

    private Transformer(Builder builder) {
        videoMimeType = builder.videoMimeType;
        audioMimeType = builder.audioMimeType;
        encoderFactory = builder.encoderFactory;
        listeners = new ArrayList<>(builder.listeners);
    }

    public static final class Builder {
        private String videoMimeType, audioMimeType;
        private DefaultEncoderFactory encoderFactory;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) { }

        public Builder setVideoMimeType(String mimeType) { videoMimeType = mimeType; return this; }

        public Builder setAudioMimeType(String mimeType) { audioMimeType = mimeType; return this; }

        public Builder setEncoderFactory(DefaultEncoderFactory factory) { encoderFactory = factory; return this; }

        public Builder addListener(Listener listener) { listeners.add(listener); return this; }

        public Transformer build() { return new Transformer(this); }
    }

    public void start(EditedMediaItem item, String path) {
        if (running) throw new IllegalStateException("There is already an export in progress.");
        running = true; cancelled = false; progress = 0;
        Composition composition = new Composition(item);
        File output = new File(path);
        new Thread(() -> {
            ExportException error = null;
            try {
                Uri uri = item.mediaItem.localConfiguration.uri;
                if (!"file".equals(uri.getScheme())) throw new IOException("Only local files are supported: " + uri);
                File source = new File(uri.getPath());
                long total = source.length(), done = 0;
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(output)) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (cancelled) break;
                        out.write(buffer, 0, read);
                        done += read;
                        progress = total > 0 ? (int) (done * 100 / total) : 0;
                    }
                }
            } catch (Exception e) {
                error = new ExportException("Export failed: " + e.getMessage(), e);
            }
            ExportException failure = error;
            main.post(() -> {
                running = false;
                // A cancelled export leaves no file and reports nothing.
                if (cancelled) { output.delete(); return; }
                for (Listener listener : listeners) {
                    if (failure == null) listener.onCompleted(composition, new ExportResult(output.length()));
                    else listener.onError(composition, new ExportResult(-1), failure);
                }
            });
        }, "media3-stand-in-export").start();
    }

    public int getProgress(ProgressHolder holder) {
        if (!running) return PROGRESS_STATE_NOT_STARTED;
        holder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    public void cancel() {
        cancelled = true;
    }
}
