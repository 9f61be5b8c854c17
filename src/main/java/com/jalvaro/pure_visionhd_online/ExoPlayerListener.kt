package com.jalvaro.pure_visionhd_online

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.RECOVERY_DEADLINE_MS
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.announceOnReady
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.bufferingStartMs
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.channel
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.clearRecoveryDeadline
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.describeHttp
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.exo
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.inPlaceRecoveries
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.isAmlogic
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.mainHandler
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.maybePromoteUhd
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.openSeq
import com.jalvaro.pure_visionhd_online.NativeLivePlayer.recoveryDeadline
import io.flutter.view.TextureRegistry

/** Stamped with the session it was registered for; a no-op once superseded. */
internal class ExoPlayerListener(private val seq: Int, private val entry: TextureRegistry.SurfaceTextureEntry?, private val exoPlayer: ExoPlayer) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Every callback starts with this check, so events from a player whose session has been
        // replaced never reach Dart or touch shared state.
        if (seq != openSeq) return
        when (state) {
            Player.STATE_BUFFERING -> {
                // Marks when the stall began. The READY branch turns it into a freeze duration and
                // then resets it to 0.
                bufferingStartMs = SystemClock.elapsedRealtime()
                channel?.invokeMethod("state", mapOf("event" to "buffering"))
            }
            Player.STATE_READY -> {
                inPlaceRecoveries = 0 // real media is flowing — recovery budget back
                clearRecoveryDeadline() // ...and the watchdog has nothing to watch
                channel?.invokeMethod("state", mapOf("event" to "playing"))
                if (announceOnReady) {
                    // Only the READY after an open / zap announces "rolling";
                    // any later READY just ends a rebuffer.
                    announceOnReady = false
                    Log.i("NativeLivePlayer", "rolling (open/zap → banner)")
                    channel?.invokeMethod("state", mapOf("event" to "rolling"))
                } else {
                    // Gives -1 when no BUFFERING was stamped. Example: buffering at 10_000 and
                    // READY at 12_500 logs "froze 2500ms".
                    val stall = if (bufferingStartMs > 0) SystemClock.elapsedRealtime() - bufferingStartMs else -1L
                    bufferingStartMs = 0
                    Log.i("NativeLivePlayer", "REBUFFER ended — froze ${stall}ms")
                }
            }
            Player.STATE_ENDED -> channel?.invokeMethod("state", mapOf("event" to "ended"))
        }
    }

    // First decoded frame reached the renderer.
    override fun onRenderedFirstFrame() {
        if (seq != openSeq) return
        channel?.invokeMethod("state", mapOf("event" to "firstFrame"))
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (seq != openSeq) return
        val sw = videoSize.width
        val sh = videoSize.height
        // A zero width or height is skipped, so neither the promotion nor the size event sees an
        // unknown size.
        if (sw > 0 && sh > 0) maybePromoteUhd(sw, sh)
        if (sw > 0 && sh > 0) {
            // Resizing errors are swallowed so the size event still reaches Dart. The entry may be
            // null.
            try { entry?.surfaceTexture()?.setDefaultBufferSize(sw, sh) } catch (_: Throwable) {}
            // Hand Dart the raw pixel size.
            channel?.invokeMethod("state", mapOf("event" to "size", "width" to sw, "height" to sh))
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (seq != openSeq) return
        Log.w("NativeLivePlayer", "exo error ${error.errorCodeName} (${describeHttp(error)}) state=${exoPlayer.playbackState} buffered=${exoPlayer.totalBufferedDuration}ms")
        // Re-prepare the same source in place, at most twice per session and
        // never on Amlogic. Once the budget is spent the error goes to Dart.
        if (!isAmlogic && inPlaceRecoveries < 2) {
            inPlaceRecoveries++
            try {
                // Behind the live window (1002): jump to the live edge before preparing again.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) exoPlayer.seekToDefaultPosition()
                exoPlayer.prepare()
                Log.i("NativeLivePlayer", "in-place recovery #$inPlaceRecoveries (${error.errorCodeName})")
                // Arm the watchdog: the reopen must reach READY inside the deadline or
                // the session escalates.
                clearRecoveryDeadline()
                // Captured so the log names the attempt that armed this watchdog, even if
                // inPlaceRecoveries changes before it fires.
                val recoveryRung = inPlaceRecoveries
                val watchdog = Runnable {
                    // The runnable has fired, so nothing is pending any more.
                    recoveryDeadline = null
                    if (seq != openSeq || exo !== exoPlayer) return@Runnable // restart/release won the race
                    if (exoPlayer.playbackState == Player.STATE_READY) return@Runnable // READY → recovered
                    Log.w("NativeLivePlayer", "in-place recovery #$recoveryRung gave no picture in ${RECOVERY_DEADLINE_MS}ms (state=${exoPlayer.playbackState} buffered=${exoPlayer.totalBufferedDuration}ms) - escalating to a fresh open")
                    // Report it like an exhausted budget.
                    inPlaceRecoveries = 2 // no further in-place attempts on this dead session
                    channel?.invokeMethod("state", mapOf("event" to "error", "what" to error.errorCode, "extra" to 0))
                }
                recoveryDeadline = watchdog
                mainHandler.postDelayed(watchdog, RECOVERY_DEADLINE_MS)
                // Skips the error report. Dart hears of this error only if the watchdog fires. If
                // prepare throws, the catch falls through to the report below.
                return
            } catch (t: Throwable) { Log.w("NativeLivePlayer", "in-place recovery failed", t) }
        }
        // Reached on Amlogic, when the budget is spent, or when recovery threw.
        channel?.invokeMethod("state", mapOf("event" to "error", "what" to error.errorCode, "extra" to 0))
    }

    override fun onCues(cueGroup: CueGroup) {
        if (seq != openSeq) return
        // A cue with null text becomes an empty line, and trim drops blank edges. An empty group
        // sends "", which lets Dart clear the subtitle.
        val text = cueGroup.cues.joinToString("\n") { it.text?.toString() ?: "" }.trim()
        channel?.invokeMethod("state", mapOf("event" to "cues", "text" to text))
    }

    // Trace which audio tracks the player supports and selected.
    override fun onTracksChanged(tracks: Tracks) {
        if (seq != openSeq) return
        val audio = StringBuilder()
        for (g in tracks.groups) {
            if (g.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until g.length) {
                // Adds one entry per audio track, e.g. "audio/mp4a-latm sup=true sel=true; ". A
                // null MIME type prints as "null".
                audio.append(g.getTrackFormat(i).sampleMimeType).append(" sup=").append(g.isTrackSupported(i)).append(" sel=").append(g.isTrackSelected(i)).append("; ")
            }
        }
        Log.i("NativeLivePlayer", "exo audio tracks: $audio")
    }

}
