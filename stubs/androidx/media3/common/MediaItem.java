// media3 stand-in (see README).
package androidx.media3.common;

import android.net.Uri;

/**
 * No equals here, so items compare by identity; media3's MediaItem compares by value.
 */
public final class MediaItem {
  public final LocalConfiguration localConfiguration;
  public final LiveConfiguration liveConfiguration;

  private MediaItem(LocalConfiguration localConfiguration, LiveConfiguration liveConfiguration) {
    this.localConfiguration = localConfiguration;
    this.liveConfiguration = liveConfiguration;
  }

  public static MediaItem fromUri(String uri) {
    return new Builder().setUri(Uri.parse(uri)).build();
  }

  public static final class Builder {
    private Uri uri;
    private String mimeType;
    private LiveConfiguration liveConfiguration = LiveConfiguration.UNSET;

    public Builder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setMimeType(String mimeType) {
      this.mimeType = mimeType;
      return this;
    }

    public Builder setLiveConfiguration(LiveConfiguration liveConfiguration) {
      this.liveConfiguration = liveConfiguration;
      return this;
    }

    public MediaItem build() {
      return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType), liveConfiguration);
    }
  }

  public static final class LocalConfiguration {
    public final Uri uri;
    public final String mimeType;

    private LocalConfiguration(Uri uri, String mimeType) {
      this.uri = uri;
      this.mimeType = mimeType;
    }
  }

  /**
   * Only the three offsets here; media3's also holds minPlaybackSpeed and maxPlaybackSpeed.
   */
  public static final class LiveConfiguration {
    public static final LiveConfiguration UNSET = new Builder().build();

    public final long targetOffsetMs;
    public final long minOffsetMs;
    public final long maxOffsetMs;

    private LiveConfiguration(Builder builder) {
      targetOffsetMs = builder.targetOffsetMs;
      minOffsetMs = builder.minOffsetMs;
      maxOffsetMs = builder.maxOffsetMs;
    }

    public static final class Builder {
      private long targetOffsetMs = C.TIME_UNSET;
      private long minOffsetMs = C.TIME_UNSET;
      private long maxOffsetMs = C.TIME_UNSET;

      public Builder setTargetOffsetMs(long targetOffsetMs) {
        this.targetOffsetMs = targetOffsetMs;
        return this;
      }

      public Builder setMinOffsetMs(long minOffsetMs) {
        this.minOffsetMs = minOffsetMs;
        return this;
      }

      public Builder setMaxOffsetMs(long maxOffsetMs) {
        this.maxOffsetMs = maxOffsetMs;
        return this;
      }

      public LiveConfiguration build() {
        return new LiveConfiguration(this);
      }
    }
  }
}
