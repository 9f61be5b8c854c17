// media3 stand-in (see README): keeps its data source; its sources keep their item.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory {
  public final DataSource.Factory dataSourceFactory;

  public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  public MediaSource createMediaSource(MediaItem mediaItem) {
    // A bare source that only holds the item.
    return () -> mediaItem;
  }
}
