/*
 * Changes how ExoPlayer builds its renderers. Audio goes through a DefaultAudioSink with larger
 * PCM buffer bounds, and video goes through a single OffsetVideoRenderer seeded with this device's
 * A/V offset. The renderer is also stored in NativeLivePlayer.offsetRenderer, so other code can
 * reach the live instance.
 */
package com.jalvaro.pure_visionhd_online

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.DefaultAudioTrackBufferSizeProvider
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.OffsetVideoRenderer
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.effectiveAvSyncUs
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.offsetRenderer

/** Hands out [OffsetVideoRenderer] instead of the stock MediaCodecVideoRenderer
 *  and gives the audio sink a deep PCM AudioTrack buffer (0.75 s – 1.5 s).
 */
internal class OffsetRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink {
        // Only the PCM bounds change; sizing for encoded or passthrough audio keeps the provider's
        // defaults.
        val bufferSizeProvider = DefaultAudioTrackBufferSizeProvider.Builder()
            .setMinPcmBufferDurationUs(750_000)
            .setMaxPcmBufferDurationUs(1_500_000)
            .build()
        // The float-output and playback-params flags are passed through unchanged, so the base
        // factory's settings still apply.
        return DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioTrackBufferSizeProvider(bufferSizeProvider)
            .build()
    }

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
        // The codec adapter comes from the base class's codecAdapterFactory, not from the
        // mediaCodecSelector argument.
        val renderer = OffsetVideoRenderer(
            context, codecAdapterFactory, allowedVideoJoiningTimeMs,
            eventHandler, eventListener,
        )
        // A/V offset in effect for this device.
        renderer.avOffsetUs = effectiveAvSyncUs(context)
        // Each build overwrites this field, so it always points at the renderer of the most
        // recently built player.
        offsetRenderer = renderer
        // This is the only video renderer added, so the stock video renderer never joins the list.
        out.add(renderer)
    }
}
