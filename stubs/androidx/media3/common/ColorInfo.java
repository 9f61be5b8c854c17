// media3 stand-in (see README).
package androidx.media3.common;

public final class ColorInfo {
  public final int colorSpace;
  public final int colorRange;
  public final int colorTransfer;

  public ColorInfo(int colorSpace, int colorRange, int colorTransfer) {
    this.colorSpace = colorSpace;
    this.colorRange = colorRange;
    this.colorTransfer = colorTransfer;
  }
}
