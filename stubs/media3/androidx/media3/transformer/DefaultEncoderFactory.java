// Plain stand-in for media3-transformer/effect, which no registry serves here; written from the
// calls in NativeChatUpload, with only those members.
// The requested settings are recorded only; the stand-in transformer does not encode.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    public final VideoEncoderSettings videoEncoderSettings;
    public final AudioEncoderSettings audioEncoderSettings;

    private DefaultEncoderFactory(VideoEncoderSettings video, AudioEncoderSettings audio) {
        videoEncoderSettings = video;
        audioEncoderSettings = audio;
    }

    public static final class Builder {
        private VideoEncoderSettings video = new VideoEncoderSettings.Builder().build();
        private AudioEncoderSettings audio = new AudioEncoderSettings.Builder().build();

        public Builder(Context context) { }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) { video = settings; return this; }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) { audio = settings; return this; }

        public DefaultEncoderFactory build() { return new DefaultEncoderFactory(video, audio); }
    }
}
