// Plain stand-in for media3-transformer/effect, which no registry serves here; written from the
// calls in NativeChatUpload, with only those members.
package androidx.media3.transformer;

/** The exported item, as handed to the listener. */
public final class Composition {
    public final EditedMediaItem item;

    Composition(EditedMediaItem item) { this.item = item; }
}
