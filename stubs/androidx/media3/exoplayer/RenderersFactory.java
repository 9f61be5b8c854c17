// media3 stand-in (see README).
package androidx.media3.exoplayer;

import android.os.Handler;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public interface RenderersFactory {
  /**
   * media3's version also takes audio, text and metadata outputs.
   */
  Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener);
}
