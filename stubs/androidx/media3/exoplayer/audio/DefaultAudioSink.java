// media3 stand-in (see README): the sink keeps its settings; no AudioTrack is opened.
package androidx.media3.exoplayer.audio;

import android.content.Context;

public final class DefaultAudioSink implements AudioSink {
  public final boolean enableFloatOutput;
  public final boolean enableAudioTrackPlaybackParams;
  public final AudioTrackBufferSizeProvider audioTrackBufferSizeProvider;

  private DefaultAudioSink(Builder builder) {
    enableFloatOutput = builder.enableFloatOutput;
    enableAudioTrackPlaybackParams = builder.enableAudioTrackPlaybackParams;
    audioTrackBufferSizeProvider = builder.audioTrackBufferSizeProvider;
  }

  /**
   * Declares no methods here, unlike media3's, which sizes the AudioTrack buffer.
   */
  public interface AudioTrackBufferSizeProvider {}

  public static final class Builder {
    private boolean enableFloatOutput;
    private boolean enableAudioTrackPlaybackParams;
    private AudioTrackBufferSizeProvider audioTrackBufferSizeProvider = new DefaultAudioTrackBufferSizeProvider.Builder().build();

    /**
     * The context is ignored here, while media3 reads audio capabilities from it.
     */
    public Builder(Context context) {}

    public Builder setEnableFloatOutput(boolean enableFloatOutput) {
      this.enableFloatOutput = enableFloatOutput;
      return this;
    }

    public Builder setEnableAudioTrackPlaybackParams(boolean enableAudioTrackPlaybackParams) {
      this.enableAudioTrackPlaybackParams = enableAudioTrackPlaybackParams;
      return this;
    }

    public Builder setAudioTrackBufferSizeProvider(AudioTrackBufferSizeProvider audioTrackBufferSizeProvider) {
      this.audioTrackBufferSizeProvider = audioTrackBufferSizeProvider;
      return this;
    }

    public DefaultAudioSink build() {
      return new DefaultAudioSink(this);
    }
  }
}
