// media3 stand-in (see README): builds the video renderers and the audio sink as the real factory
// does, through the same overridable members.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {
  public static final long DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS = 5000;
  public static final int EXTENSION_RENDERER_MODE_OFF = 0;
  public static final int MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;

  private final Context context;
  /**
   * An adapter factory with no behaviour here; media3 uses its default codec adapter factory.
   */
  private final MediaCodecAdapter.Factory codecAdapterFactory = new MediaCodecAdapter.Factory() {};

  public DefaultRenderersFactory(Context context) {
    this.context = context;
  }

  @Override
  public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener videoRendererEventListener) {
    ArrayList<Renderer> renderers = new ArrayList<>();
    buildVideoRenderers(context, EXTENSION_RENDERER_MODE_OFF, MediaCodecSelector.DEFAULT, false, eventHandler,
        videoRendererEventListener, DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS, renderers);
    // The audio renderer that would play into this sink is outside this stand-in.
    buildAudioSink(context, false, false);
    // Returns only the video renderers; media3 also returns audio, text and metadata renderers,
    // among others, from a createRenderers that takes their listeners too.
    return renderers.toArray(new Renderer[0]);
  }

  protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
      long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
    out.add(new MediaCodecVideoRenderer(context, getCodecAdapterFactory(), mediaCodecSelector, allowedVideoJoiningTimeMs,
        enableDecoderFallback, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
  }

  protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
    return new DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .build();
  }

  protected MediaCodecAdapter.Factory getCodecAdapterFactory() {
    return codecAdapterFactory;
  }
}
