// media3 stand-in (see README): the factory keeps what it was given; nothing is fetched.
package androidx.media3.datasource;

import java.util.HashMap;
import java.util.Map;

public class DefaultHttpDataSource implements HttpDataSource {
  public static final class Factory implements DataSource.Factory {
    public final Map<String, String> defaultRequestProperties = new HashMap<>();
    public String userAgent;
    public boolean allowCrossProtocolRedirects;

    public Factory setUserAgent(String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
      this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
      return this;
    }

    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      this.defaultRequestProperties.clear();
      this.defaultRequestProperties.putAll(defaultRequestProperties);
      return this;
    }
  }
}
