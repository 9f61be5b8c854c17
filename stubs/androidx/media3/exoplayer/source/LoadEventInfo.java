// media3 stand-in (see README).
package androidx.media3.exoplayer.source;

/**
 * Keeps only bytesLoaded of media3's load details.
 */
public final class LoadEventInfo {
  public final long bytesLoaded;

  public LoadEventInfo(long bytesLoaded) {
    this.bytesLoaded = bytesLoaded;
  }
}
