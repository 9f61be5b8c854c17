// media3 stand-in (see README): what real media would describe sits in fields a test sets.
package androidx.media3.common;

/**
 * Mutable here; media3 builds immutable Formats via Format.Builder.
 */
public final class Format {
  public static final int NO_VALUE = -1;

  public String sampleMimeType;
  public String label;
  public String language;
  public int width = NO_VALUE;
  public int height = NO_VALUE;
  public int bitrate = NO_VALUE;
  public int channelCount = NO_VALUE;
  public ColorInfo colorInfo;
}
