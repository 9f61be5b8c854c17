// media3 stand-in (see README).
package androidx.media3.datasource;

public interface DataSource {
  /**
   * Declares no createDataSource, unlike media3's.
   */
  interface Factory {}
}
