// media3 stand-in (see README).
package androidx.media3.common;

public final class MimeTypes {
  public static final String APPLICATION_M3U8 = "application/x-mpegURL";
  public static final String APPLICATION_MPD = "application/dash+xml";
  public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";

  private MimeTypes() {}

  /**
   * Only four text types here; media3 also recognises image/ and further text types.
   */
  public static int getTrackType(String mimeType) {
    if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
    if (mimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
    if (mimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
    if (mimeType.startsWith("text/") || mimeType.equals("application/x-subrip")
        || mimeType.equals("application/ttml+xml") || mimeType.equals("application/cea-608")) {
      return C.TRACK_TYPE_TEXT;
    }
    return C.TRACK_TYPE_UNKNOWN;
  }
}
