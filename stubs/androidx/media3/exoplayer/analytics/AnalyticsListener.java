// media3 stand-in (see README).
package androidx.media3.exoplayer.analytics;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import java.io.IOException;

public interface AnalyticsListener {
  /**
   * Holds only the realtime, while media3's EventTime also carries the timeline, window and
   * positions.
   */
  final class EventTime {
    public final long realtimeMs;

    public EventTime(long realtimeMs) {
      this.realtimeMs = realtimeMs;
    }
  }

  default void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

  default void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

  default void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

  default void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
      IOException error, boolean wasCanceled) {}

  default void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
      long initializationDurationMs) {}

  default void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
      long initializationDurationMs) {}

  default void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

  default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}
}
