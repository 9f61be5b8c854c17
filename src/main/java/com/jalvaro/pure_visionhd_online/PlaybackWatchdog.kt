package com.jalvaro.pure_visionhd_online

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Polls the ExoPlayer behind a video_player plugin instance every TICK_MS and reports frozen video
 * to Dart over CHANNEL. Stage 1 means a flush in place was done; stage 2 asks Dart to rebuild the
 * player.
 */
class PlaybackWatchdog(private val engine: FlutterEngine) {

    companion object {
        private const val CHANNEL = "jalvaro/watchdog"
        private const val PLUGIN_CLASS =
            "io.flutter.plugins.videoplayer.VideoPlayerPlugin"
        private const val PLAYERS_FIELD = "videoPlayers"
        private const val TICK_MS = 2000L
        // position must advance this many ms per tick to count as real playback
        private const val MIN_POS_ADVANCE_MS = 1200L
        // live: ~4s frozen -> strong rebuild. vod: ~6s frozen -> gentle buffer-flush seek
        private const val STAGE1_TICKS_VOD = 3
        private const val STAGE1_TICKS_LIVE = 2
        // how long to allow a flush to re-render before escalating
        private const val STAGE2_GRACE_MS = 10000L
        // after this many consecutive no-recovery rebuilds, stop escalating
        private const val STAGE2_MAX_ATTEMPTS = 3
    }

    /**
     * Ticks and method-channel calls both run on the main thread, so the state fields are used
     * from one thread only.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    private var running = false
    private var playerId = -1L
    private var isLive = true
    private var lastRendered = -1
    private var lastPos = -1L
    private var stalledTicks = 0
    // verification after a flush: a rendered-frame increase is expected within
    // STAGE2_GRACE_MS, otherwise a rebuild is requested again.
    private var flushAtMs = -1L
    private var renderedAtFlush = -1
    private var stage2Attempts = 0
    private var ticks = 0L

    fun attachTo(engine: FlutterEngine) {
        val ch = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL)
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // A missing id becomes -1, which `exoFor` treats as no player, so ticks do
                    // nothing.
                    playerId = (call.argument<Number>("playerId") ?: -1).toLong()
                    isLive = call.argument<Boolean>("isLive") ?: true
                    reset()
                    android.util.Log.i("PlaybackWatchdog", "watching player=$playerId isLive=$isLive")
                    // Only the first "start" posts a tick, so a second "start" reuses the running
                    // loop instead of doubling it.
                    if (!running) {
                        running = true
                        handler.postDelayed({ tick() }, TICK_MS)
                    }
                    result.success(true)
                }
                "stop" -> {
                    running = false
                    // Drops the pending tick, so a "start" right after this begins one loop, not two.
                    handler.removeCallbacksAndMessages(null)
                    playerId = -1
                    reset()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        channel = ch
    }

    private fun reset() {
        lastRendered = -1
        lastPos = -1
        stalledTicks = 0
        flushAtMs = -1
        renderedAtFlush = -1
        stage2Attempts = 0
    }

    private fun tick() {
        if (!running) return
        try {
            ticks++
            val player = exoFor(playerId)
            // 15 ticks of 2000 ms gives a heartbeat about every 30 s.
            if (ticks % 15 == 0L) {
                android.util.Log.i("PlaybackWatchdog",
                    "hb player=$playerId exo=${player != null} " +
                    "state=${player?.playbackState} pwr=${player?.playWhenReady} " +
                    "rendered=${player?.videoDecoderCounters?.renderedOutputBufferCount} " +
                    "stalled=$stalledTicks flushAt=$flushAtMs " +
                    "uri=${player?.currentMediaItem?.localConfiguration?.uri}")
            }
            if (player != null) {
                val counters = player.videoDecoderCounters
                counters?.ensureUpdated()
                // -1 when there are no decoder counters. The `rendered >= 0` checks then keep
                // stall detection off.
                val rendered = counters?.renderedOutputBufferCount ?: -1

                if (flushAtMs >= 0) {
                    // ---- verification phase after a stage-2 flush ----------------
                    // Real recovery = a frame was rendered BEYOND the flush point.
                    // On expiry we REPEAT stage-2 up to STAGE2_MAX_ATTEMPTS.
                    if (rendered > renderedAtFlush) {
                        flushAtMs = -1; renderedAtFlush = -1
                        stage2Attempts = 0; stalledTicks = 0
                    } else if (!player.playWhenReady) {
                        // user paused: the clock is not running, so a frame-timeout
                        // can't be judged as dead. Restart the grace window.
                        flushAtMs = SystemClock.uptimeMillis()
                    } else if (stage2Attempts < STAGE2_MAX_ATTEMPTS &&
                               SystemClock.uptimeMillis() - flushAtMs >= STAGE2_GRACE_MS) {
                        android.util.Log.w("PlaybackWatchdog",
                            "no frame since flush -> rebuild request ${stage2Attempts + 1}")
                        stage2Attempts++
                        channel?.invokeMethod("stall", mapOf("stage" to 2))
                        // give the rebuild a full grace window before the next retry
                        flushAtMs = SystemClock.uptimeMillis()
                    }
                } else {
                    // ---- normal playback watch ----------------------------------
                    val playing = player.playWhenReady &&
                        player.playbackState == Player.STATE_READY
                    if (playing) {
                        val pos = player.currentPosition
                        val posAdvanced = lastPos >= 0 && pos - lastPos >= MIN_POS_ADVANCE_MS
                        // rendered decreasing => the decoder was reset (seek/restart).
                        // Don't treat a counter RESET as a frozen renderer: this tick only sets a
                        // new baseline.
                        if (rendered >= 0 && rendered < lastRendered) lastRendered = -1
                        // A stall means the clock moved at least MIN_POS_ADVANCE_MS while the
                        // rendered count stayed the same. For example, position 10000 to 12000
                        // with rendered at 540 both times. A first tick after reset only sets the
                        // baseline, because `lastPos` and `lastRendered` are -1.
                        if (rendered >= 0 && lastRendered >= 0 &&
                            rendered == lastRendered && posAdvanced) {
                            stalledTicks++
                            val threshold = if (isLive) STAGE1_TICKS_LIVE else STAGE1_TICKS_VOD
                            if (stalledTicks >= threshold) {
                                // enter the verification phase: repeat rebuilds until a
                                // frame actually renders past this point (or give up).
                                renderedAtFlush = rendered
                                flushAtMs = SystemClock.uptimeMillis()
                                stalledTicks = 0
                                if (isLive) {
                                    // live: skip the in-place flush and request a rebuild right away
                                    android.util.Log.w("PlaybackWatchdog",
                                        "live video stall (~${threshold * 2}s) -> rebuild, rendered=$rendered pos=$pos")
                                    // The immediate rebuild counts as attempt 1, so live gets at
                                    // most two more retries.
                                    stage2Attempts = 1
                                    channel?.invokeMethod("stall", mapOf("stage" to 2))
                                } else {
                                    // VOD: flush in place by seeking to the current position
                                    android.util.Log.w("PlaybackWatchdog",
                                        "vod video stall (~${threshold * 2}s) -> flush in place, rendered=$rendered pos=$pos")
                                    channel?.invokeMethod("stall", mapOf("stage" to 1))
                                    // `stage2Attempts` stays 0 here, so a failed flush can still
                                    // lead to three rebuild requests after each grace window.
                                    player.seekTo(pos)
                                }
                            }
                        } else {
                            stalledTicks = 0
                        }
                        lastRendered = rendered
                        lastPos = pos
                    } else {
                        stalledTicks = 0
                        // keep watching, but reset the frozen-counter baseline
                        lastRendered = -1
                        // While not playing, `lastRendered` is -1, so the first playing tick
                        // cannot count as a stall.
                        lastPos = player.currentPosition
                    }
                }
            }
        } catch (_: Throwable) { /* never crash the app over the watchdog */ }
        // Rescheduling sits outside the try, so an exception in one tick never ends the loop. Only
        // clearing `running` stops it.
        if (running) handler.postDelayed(::tick, TICK_MS)
    }

    /** plugin -> videoPlayers[id].getExoPlayer() */
    private fun exoFor(id: Long): ExoPlayer? {
        if (id < 0) return null
        try {
            // Any failure in this lookup chain returns null, and the tick then skips all checks.
            val cls = Class.forName(PLUGIN_CLASS)
                as Class<out io.flutter.embedding.engine.plugins.FlutterPlugin>
            val plugin = engine.plugins.get(cls) ?: return null
            val f = cls.getDeclaredField(PLAYERS_FIELD)
            f.isAccessible = true
            val sparse = f.get(plugin) as? android.util.LongSparseArray<*> ?: return null
            val vp = sparse.get(id) ?: return null
            return vp.javaClass.getMethod("getExoPlayer").invoke(vp) as? ExoPlayer
        } catch (_: Throwable) {
            return null
        }
    }
}
