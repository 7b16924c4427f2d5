// Plain stand-in for media3-transformer/effect, which no registry serves here; written from the
// calls in NativeChatUpload, with only those members.
// It records the requested height; the stand-in transformer cannot re-encode, so it is not applied.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public final int height;

    private Presentation(int height) { this.height = height; }

    public static Presentation createForHeight(int height) { return new Presentation(height); }
}
