// media3 stand-in (see README).
package androidx.media3.common;

/**
 * Holds no attributes; media3's has usage, contentType and flags.
 */
public final class AudioAttributes {
  public static final AudioAttributes DEFAULT = new AudioAttributes();
}
