// media3 stand-in (see README): no decoder. It judges whether an output buffer is due and builds
// the decoder's MediaFormat from the Format, as the real renderer does.
package androidx.media3.exoplayer.video;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import java.nio.ByteBuffer;

public class MediaCodecVideoRenderer implements Renderer {
  /**
   * All arguments are ignored; no decoder is made.
   */
  public MediaCodecVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
      MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, boolean enableDecoderFallback,
      Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {}

  /** True when the buffer is due, its presentation time at or before the position, and so released. */
  protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodecAdapter codec,
      ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount, long bufferPresentationTimeUs,
      boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format) {
    return bufferPresentationTimeUs <= positionUs;
  }

  /**
   * Sets only size and colour keys, while media3 also sets HDR info, frame rate, rotation, max
   * input size, operating rate and tunneling.
   */
  protected MediaFormat getMediaFormat(Format format, String codecMimeType, CodecMaxValues codecMaxValues,
      float codecOperatingRate, boolean deviceNeedsNoPostProcessWorkaround, int tunnelingAudioSessionId) {
    MediaFormat mediaFormat = MediaFormat.createVideoFormat(codecMimeType, format.width, format.height);
    ColorInfo colorInfo = format.colorInfo;
    if (colorInfo != null) {
      setIfSet(mediaFormat, MediaFormat.KEY_COLOR_STANDARD, colorInfo.colorSpace);
      setIfSet(mediaFormat, MediaFormat.KEY_COLOR_TRANSFER, colorInfo.colorTransfer);
      setIfSet(mediaFormat, MediaFormat.KEY_COLOR_RANGE, colorInfo.colorRange);
    }
    return mediaFormat;
  }

  private static void setIfSet(MediaFormat mediaFormat, String key, int value) {
    if (value != Format.NO_VALUE) mediaFormat.setInteger(key, value);
  }

  /** The largest input the decoder is configured for; left out of this stand-in's MediaFormat. */
  protected static final class CodecMaxValues {}
}
