// media3 stand-in (see README).
package androidx.media3.exoplayer.mediacodec;

public interface MediaCodecSelector {
  /**
   * The interface has no methods here, so DEFAULT selects no decoders.
   */
  MediaCodecSelector DEFAULT = new MediaCodecSelector() {};
}
