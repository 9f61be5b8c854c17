// media3 stand-in (see README).
package androidx.media3.exoplayer.upstream;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import java.io.IOException;

/**
 * Lacks media3's fallback selection and task-conclusion callbacks.
 */
public interface LoadErrorHandlingPolicy {
  long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

  int getMinimumLoadableRetryCount(int dataType);

  final class LoadErrorInfo {
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;
    public final IOException exception;
    public final int errorCount;

    public LoadErrorInfo(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException exception, int errorCount) {
      this.loadEventInfo = loadEventInfo;
      this.mediaLoadData = mediaLoadData;
      this.exception = exception;
      this.errorCount = errorCount;
    }
  }
}
