// media3 stand-in (see README).
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

/**
 * Only reports its item; it prepares no periods.
 */
public interface MediaSource {
  MediaItem getMediaItem();
}
