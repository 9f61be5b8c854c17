// media3 stand-in (see README).
package androidx.media3.common;

import java.io.IOException;

public class ParserException extends IOException {
  protected ParserException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Keeps no contentIsMalformed flag, unlike media3's.
   */
  public static ParserException createForMalformedManifest(String message, Throwable cause) {
    return new ParserException(message, cause);
  }
}
