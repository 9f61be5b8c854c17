// media3 stand-in (see README).
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
  final class InvalidResponseCodeException extends IOException {
    public final int responseCode;

    public InvalidResponseCodeException(int responseCode, String responseMessage) {
      // Adds the response message, which media3's message omits.
      super("Response code: " + responseCode + (responseMessage == null ? "" : " " + responseMessage));
      this.responseCode = responseCode;
    }
  }
}
