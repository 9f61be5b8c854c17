// media3 stand-in (see README).
package androidx.media3.exoplayer.source;

/**
 * Keeps only dataType of media3's fields.
 */
public final class MediaLoadData {
  public final int dataType;

  public MediaLoadData(int dataType) {
    this.dataType = dataType;
  }
}
