/*
 * Bridges a Dart method channel to a single media3 ExoPlayer for live playback. attachTo must run
 * first, because it stores the context and engine that open later dereferences; it also registers
 * the platform view factory and installs the channel handler. Each open tears down the previous
 * session through stop and builds a player whose renderers factory depends on the device hardware
 * string. It then points the player's video at either a new Flutter texture or the SurfaceHolder
 * that onSurface last delivered. The A/V sync offset is stored in shared preferences in
 * milliseconds and reaches the live renderer in microseconds.
 */
package com.jalvaro.pure_visionhd_online

import android.content.Context
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.nio.ByteBuffer

/**
 * The native live player: one ExoPlayer session at a time, driven from Dart over
 * `jalvaro/native_player`, rendering into a Flutter texture or the `jalvaro/native_player_view`
 * platform view. Each open starts a new session; [openSeq] tells the listeners which one is current.
 */
object NativeLivePlayer {
    private const val CHANNEL = "jalvaro/native_player"
    private const val VIEW_TYPE = "jalvaro/native_player_view"
    private const val PREFS = "native_player"
    private const val KEY_AV_SYNC_MS = "av_sync_ms"

    /** How long an in-place recovery may take to reach READY before the error goes to Dart. */
    const val RECOVERY_DEADLINE_MS = 8_000L

    var channel: MethodChannel? = null
    var exo: ExoPlayer? = null
    /**
     * Bumped by both stop and open, so a listener built with an older number can tell that its
     * events are stale; for example, from 4, stop makes it 5 and open makes it 6, which is the
     * value the new listener keeps.
     */
    var openSeq = 0
    /**
     * These per-session values are reset by open; the pending recovery runnable is cancelled
     * through clearRecoveryDeadline.
     */
    var announceOnReady = false
    var bufferingStartMs = 0L
    var inPlaceRecoveries = 0
    var recoveryDeadline: Runnable? = null
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Never assigned within this object; while it is null, setAvSync only stores the value in
     * preferences.
     */
    var offsetRenderer: OffsetVideoRenderer? = null

    /**
     * True when the hardware name contains "amlogic" in any letter case; open then picks the
     * colour-stripping renderers factory.
     */
    val isAmlogic: Boolean
        get() = Build.HARDWARE.contains("amlogic", ignoreCase = true)

    private var appContext: Context? = null
    private var engine: FlutterEngine? = null
    /**
     * A non-null entry marks the current session as texture mode; onSurface relies on this to
     * leave the player's surface alone.
     */
    private var entry: TextureRegistry.SurfaceTextureEntry? = null
    private var textureSurface: Surface? = null
    /**
     * Kept even when no session runs, so the next open in view mode can attach it.
     */
    private var holder: SurfaceHolder? = null

    /**
     * Must run before any open, because open's appContext!! and engine!! would otherwise throw.
     */
    fun attachTo(context: Context, engine: FlutterEngine) {
        appContext = context
        this.engine = engine
        engine.platformViewsController.registry.registerViewFactory(VIEW_TYPE, NativePlayerViewFactory())
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "open" -> {
                        val url = call.argument<String>("url")
                        // Both a null and an empty url are rejected before any session is torn
                        // down.
                        if (url.isNullOrEmpty()) {
                            result.error("no_url", "missing url", null)
                        } else {
                            // Only an explicit true selects texture mode; a missing flag renders
                            // into the platform view, and the reply is then null.
                            result.success(open(url, call.argument<Boolean>("texture") == true))
                        }
                    }
                    "stop" -> {
                        stop()
                        result.success(true)
                    }
                    "setAvSync" -> {
                        // Accepts whatever numeric type the codec delivers; a missing value resets
                        // the offset to 0.
                        val ms = call.argument<Number>("ms")?.toLong() ?: 0L
                        prefs(context).edit().putLong(KEY_AV_SYNC_MS, ms).apply()
                        // Applied live to the current renderer in microseconds, so 40 ms becomes
                        // 40_000 µs; apply() writes the preference asynchronously.
                        offsetRenderer?.avOffsetUs = ms * 1000
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /** Starts a new session on [url]; answers the texture id, or null when it renders into the platform view. */
    private fun open(url: String, texture: Boolean): Long? {
        // Tears down any current session first, so at most one player and one texture exist at a
        // time.
        stop()
        openSeq++
        announceOnReady = true
        inPlaceRecoveries = 0
        bufferingStartMs = 0
        val context = appContext!!
        val factory = if (isAmlogic) VuiFixRenderersFactory(context) else OffsetRenderersFactory(context)
        val player = ExoPlayer.Builder(context, factory).build()
        // A fresh texture is made for every open, and its id is what Dart receives.
        val newEntry = if (texture) engine!!.renderer.createSurfaceTexture() else null
        entry = newEntry
        // The listener is added before prepare, so it sees the first state changes of this
        // session.
        player.addListener(ExoPlayerListener(openSeq, newEntry, player))
        player.addAnalyticsListener(AnalyticsLogger())
        textureSurface = newEntry?.let { Surface(it.surfaceTexture()) }
        // In view mode the holder may still be null; onSurface attaches it to the player when it
        // arrives.
        if (newEntry != null) player.setVideoSurface(textureSurface) else player.setVideoSurfaceHolder(holder)
        player.setMediaItem(MediaItem.fromUri(url))
        player.playWhenReady = true
        player.prepare()
        exo = player
        return newEntry?.id()
    }

    /** Ends the session: late events of its player are dropped, the player and texture released. */
    fun stop() {
        // Bumped first, so events still queued from the released player no longer match the
        // current session.
        openSeq++
        clearRecoveryDeadline()
        // The player is released before its surface and texture, so it no longer holds them when
        // they are released.
        exo?.release()
        exo = null
        textureSurface?.release()
        textureSurface = null
        entry?.release()
        entry = null
    }

    fun clearRecoveryDeadline() {
        // Removes the pending runnable from the main handler, and does nothing when none is set.
        recoveryDeadline?.let { mainHandler.removeCallbacks(it) }
        recoveryDeadline = null
    }

    /** The platform view's surface came, changed or went (null). */
    fun onSurface(holder: SurfaceHolder?) {
        this.holder = holder
        // In texture mode the platform view's surface is only remembered and never given to the
        // player.
        if (entry == null) exo?.setVideoSurfaceHolder(holder)
    }

    fun describeHttp(error: Throwable): String {
        // Walks the cause chain and reports the first invalid response code it finds; for example,
        // a wrapped 404 gives "HTTP 404".
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return "HTTP ${cause.responseCode}"
            cause = cause.cause
        }
        return "no HTTP status"
    }

    /** UHD content gets a surface of its own size, so the platform view does not downscale it. */
    fun maybePromoteUhd(w: Int, h: Int) {
        // Only heights of 2160 and above, such as 3840x2160, fix the surface size; with a null
        // holder this does nothing.
        if (h >= 2160) holder?.setFixedSize(w, h)
    }

    /**
     * Converts the stored milliseconds to microseconds, and gives 0 when nothing was ever set.
     */
    fun effectiveAvSyncUs(context: Context): Long = prefs(context).getLong(KEY_AV_SYNC_MS, 0L) * 1000

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Shows each video buffer [avOffsetUs] later than the audio clock says. */
    class OffsetVideoRenderer(
        context: Context,
        codecAdapterFactory: MediaCodecAdapter.Factory,
        allowedVideoJoiningTimeMs: Long,
        eventHandler: Handler?,
        eventListener: VideoRendererEventListener?,
    ) : MediaCodecVideoRenderer(
        context, codecAdapterFactory, MediaCodecSelector.DEFAULT, allowedVideoJoiningTimeMs, false,
        eventHandler, eventListener, DefaultRenderersFactory.MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
    ) {
        // Volatile because the channel handler writes it on the main thread while the renderer
        // reads it on the playback thread.
        @Volatile var avOffsetUs = 0L

        // Shifts the position the renderer compares against: with an offset of 40_000 µs and a
        // position of 1_000_000 µs, the renderer sees 960_000, so a frame stamped 1_000_000 is
        // presented about 40 ms later; a negative offset shows frames earlier.
        override fun processOutputBuffer(
            positionUs: Long, elapsedRealtimeUs: Long, codec: MediaCodecAdapter?, buffer: ByteBuffer?,
            bufferIndex: Int, bufferFlags: Int, sampleCount: Int, bufferPresentationTimeUs: Long,
            isDecodeOnlyBuffer: Boolean, isLastBuffer: Boolean, format: Format,
        ): Boolean = super.processOutputBuffer(
            positionUs - avOffsetUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, sampleCount,
            bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format,
        )
    }

    /** Drops the stream's VUI colour description, so the Amlogic decoder uses its own defaults. */
    class AmlogicVuiFixVideoRenderer(
        context: Context,
        codecAdapterFactory: MediaCodecAdapter.Factory,
        allowedVideoJoiningTimeMs: Long,
        eventHandler: Handler?,
        eventListener: VideoRendererEventListener?,
    ) : MediaCodecVideoRenderer(
        context, codecAdapterFactory, MediaCodecSelector.DEFAULT, allowedVideoJoiningTimeMs, false,
        eventHandler, eventListener, DefaultRenderersFactory.MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
    ) {
        /**
         * Builds the codec format as usual, then removes the colour standard, transfer and range
         * keys before the codec is configured with it.
         */
        override fun getMediaFormat(
            format: Format, codecMimeType: String, codecMaxValues: CodecMaxValues, codecOperatingRate: Float,
            deviceNeedsNoPostProcessWorkaround: Boolean, tunnelingAudioSessionId: Int,
        ): MediaFormat = super.getMediaFormat(
            format, codecMimeType, codecMaxValues, codecOperatingRate, deviceNeedsNoPostProcessWorkaround,
            tunnelingAudioSessionId,
        ).apply {
            removeKey(MediaFormat.KEY_COLOR_STANDARD)
            removeKey(MediaFormat.KEY_COLOR_TRANSFER)
            removeKey(MediaFormat.KEY_COLOR_RANGE)
        }
    }
}
