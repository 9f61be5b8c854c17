/*
 * Writes ExoPlayer analytics callbacks to logcat under the NativeLivePlayer tag, the same tag the
 * session listener uses, so engine events interleave with session state logs. It only logs and
 * keeps no state of its own.
 */
package com.jalvaro.pure_visionhd_online

import android.util.Log
import androidx.media3.exoplayer.analytics.AnalyticsListener

/** Engine diagnostics — decoder inits, audio under-runs and dropped frames. */
internal class AnalyticsLogger : AnalyticsListener {
    /**
     * Only the decoder name is logged; the init timestamp and duration are dropped.
     */
    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        Log.i("NativeLivePlayer", "exo audio decoder: $decoderName")
    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        Log.i("NativeLivePlayer", "exo video decoder: $decoderName")
    }

    /**
     * Logged at warn level, unlike the other events, because an underrun means the AudioTrack ran
     * out of data. sinceLastFeed shows how long nothing was written to it.
     */
    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
        Log.w("NativeLivePlayer", "‼️ AUDIO UNDERRUN bufferSize=$bufferSize bufferMs=$bufferSizeMs sinceLastFeed=${elapsedSinceLastFeedMs}ms")
    }

    /**
     * ExoPlayer reports drops in batches, so each line covers a window of elapsedMs (for example
     * 12 frames in 1000ms), not a single frame.
     */
    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        Log.i("NativeLivePlayer", "exo DROPPED $droppedFrames frames in ${elapsedMs}ms")
    }
}
