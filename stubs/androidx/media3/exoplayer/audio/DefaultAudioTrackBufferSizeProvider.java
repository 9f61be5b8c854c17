// media3 stand-in (see README).
package androidx.media3.exoplayer.audio;

/**
 * Only keeps the durations, while media3's provider also computes buffer sizes from them.
 */
public class DefaultAudioTrackBufferSizeProvider implements DefaultAudioSink.AudioTrackBufferSizeProvider {
  public final int minPcmBufferDurationUs;
  public final int maxPcmBufferDurationUs;

  protected DefaultAudioTrackBufferSizeProvider(Builder builder) {
    minPcmBufferDurationUs = builder.minPcmBufferDurationUs;
    maxPcmBufferDurationUs = builder.maxPcmBufferDurationUs;
  }

  public static class Builder {
    private int minPcmBufferDurationUs = 250_000;
    private int maxPcmBufferDurationUs = 750_000;

    public Builder setMinPcmBufferDurationUs(int minPcmBufferDurationUs) {
      this.minPcmBufferDurationUs = minPcmBufferDurationUs;
      return this;
    }

    public Builder setMaxPcmBufferDurationUs(int maxPcmBufferDurationUs) {
      this.maxPcmBufferDurationUs = maxPcmBufferDurationUs;
      return this;
    }

    public DefaultAudioTrackBufferSizeProvider build() {
      return new DefaultAudioTrackBufferSizeProvider(this);
    }
  }
}
