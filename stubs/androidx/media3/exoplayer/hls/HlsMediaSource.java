// media3 stand-in (see README): the source keeps its item and what its factory was given.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class HlsMediaSource implements MediaSource {
  public final MediaItem mediaItem;
  public final DataSource.Factory dataSourceFactory;
  public final HlsExtractorFactory extractorFactory;
  public final boolean allowChunklessPreparation;
  public final LoadErrorHandlingPolicy loadErrorHandlingPolicy;

  private HlsMediaSource(MediaItem mediaItem, Factory factory) {
    this.mediaItem = mediaItem;
    dataSourceFactory = factory.dataSourceFactory;
    extractorFactory = factory.extractorFactory;
    allowChunklessPreparation = factory.allowChunklessPreparation;
    loadErrorHandlingPolicy = factory.loadErrorHandlingPolicy;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;
    /**
     * Null unless set, while media3 defaults to HlsExtractorFactory.DEFAULT.
     */
    private HlsExtractorFactory extractorFactory;
    private boolean allowChunklessPreparation;
    /**
     * Null unless set, while media3 defaults to a DefaultLoadErrorHandlingPolicy.
     */
    private LoadErrorHandlingPolicy loadErrorHandlingPolicy;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public Factory setExtractorFactory(HlsExtractorFactory extractorFactory) {
      this.extractorFactory = extractorFactory;
      return this;
    }

    public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
      this.allowChunklessPreparation = allowChunklessPreparation;
      return this;
    }

    public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
      this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
      return this;
    }

    public HlsMediaSource createMediaSource(MediaItem mediaItem) {
      return new HlsMediaSource(mediaItem, this);
    }
  }
}
