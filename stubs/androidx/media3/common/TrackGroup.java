// media3 stand-in (see README).
package androidx.media3.common;

/**
 * Compares by identity; media3 compares id and formats.
 */
public final class TrackGroup {
  public final int length;
  public final int type;
  private final Format[] formats;

  public TrackGroup(Format... formats) {
    this.length = formats.length;
    this.formats = formats;
    this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
  }

  public Format getFormat(int index) {
    return formats[index];
  }
}
