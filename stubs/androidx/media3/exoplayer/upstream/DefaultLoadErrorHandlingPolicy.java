// media3 stand-in (see README): a parser error is final; others retry after a delay growing by 1 s
// per error, up to 5 s, at least 3 times.
package androidx.media3.exoplayer.upstream;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
  @Override
  public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
    if (loadErrorInfo.exception instanceof ParserException) return C.TIME_UNSET;
    return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
  }

  @Override
  public int getMinimumLoadableRetryCount(int dataType) {
    // Always 3 here, while media3 gives 6 for progressive live media.
    return 3;
  }
}
