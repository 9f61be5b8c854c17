// media3 stand-in (see README).
package androidx.media3.common;

public class PlaybackException extends Exception {
  public static final int ERROR_CODE_BEHIND_LIVE_WINDOW = 1002;
  public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;

  public final int errorCode;

  public PlaybackException(String message, Throwable cause, int errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public final String getErrorCodeName() {
    return getErrorCodeName(errorCode);
  }

  /**
   * Names only these two codes; media3 names every defined code.
   */
  public static String getErrorCodeName(int errorCode) {
    switch (errorCode) {
      case ERROR_CODE_BEHIND_LIVE_WINDOW: return "ERROR_CODE_BEHIND_LIVE_WINDOW";
      case ERROR_CODE_IO_BAD_HTTP_STATUS: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
      default: return "invalid error code";
    }
  }
}
