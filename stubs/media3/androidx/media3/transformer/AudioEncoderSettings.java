// Plain stand-in for media3-transformer/effect, which no registry serves here; written from the
// calls in NativeChatUpload, with only those members.
// The bitrate is recorded only; the stand-in transformer does not encode.
package androidx.media3.transformer;

public final class AudioEncoderSettings {
    public final int bitrate;

    private AudioEncoderSettings(int bitrate) { this.bitrate = bitrate; }

    public static final class Builder {
        private int bitrate = -1;

        public Builder() { }

        public Builder setBitrate(int bitrate) { this.bitrate = bitrate; return this; }

        public AudioEncoderSettings build() { return new AudioEncoderSettings(bitrate); }
    }
}
