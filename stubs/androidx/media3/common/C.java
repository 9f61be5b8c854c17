// media3 stand-in (see README).
package androidx.media3.common;

public final class C {
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  public static final int TRACK_TYPE_UNKNOWN = -1;
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;
  public static final int TRACK_TYPE_TEXT = 3;
  public static final int FORMAT_HANDLED = 4;
  public static final int FORMAT_UNSUPPORTED_TYPE = 1;

  private C() {}
}
