// Plain stand-in for media3-transformer/effect, which no registry serves here; written from the
// calls in NativeChatUpload, with only those members.
package androidx.media3.transformer;

public final class ProgressHolder {
    /** Percent done, 0 to 100; set by Transformer.getProgress when it returns PROGRESS_STATE_AVAILABLE. */
    public int progress;
}
