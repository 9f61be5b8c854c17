/*
 * Replaces ExoPlayer's default video renderer with AmlogicVuiFixVideoRenderer, while audio, text
 * and the other renderers still come from DefaultRenderersFactory. Unlike OffsetRenderersFactory,
 * it keeps no reference to the renderer it builds.
 */
package com.jalvaro.pure_visionhd_online

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.AmlogicVuiFixVideoRenderer

/** Renderers factory whose only video renderer is the VUI-repairing
 *  [AmlogicVuiFixVideoRenderer] (no A/V offset). */
internal class VuiFixRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: android.os.Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: java.util.ArrayList<Renderer>,
    ) {
        // Nothing else is added to out, so the Amlogic renderer is the only video renderer and the
        // base class's video renderer is never built.
        out.add(AmlogicVuiFixVideoRenderer(
            context, codecAdapterFactory, allowedVideoJoiningTimeMs,
            eventHandler, eventListener,
        ))
    }
}
