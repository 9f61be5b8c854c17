// media3 stand-in (see README).
package androidx.media3.extractor.ts;

/**
 * Only the flag constants; no readers are made.
 */
public final class DefaultTsPayloadReaderFactory {
  public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;
  public static final int FLAG_DETECT_ACCESS_UNITS = 1 << 3;
}
