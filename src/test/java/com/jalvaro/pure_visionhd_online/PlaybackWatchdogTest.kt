/*
 * Robolectric tests of the watchdog channel: a player from dart.player is set ready and playing,
 * with decoder counters attached. Each tick advances its position by 2 s, adds any rendered
 * frames, and runs the main looper for 2 s so the watchdog's timers fire. The stage values sent on
 * the channel show when and how a stall was reported: 2 for live streams and 1 for on-demand ones.
 */
package com.jalvaro.pure_visionhd_online

import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderCounters
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackWatchdogTest {
    private val dart = Dart()
    private val player = dart.player()
    private val exo = player.second
    private val counters = DecoderCounters()

    init {
        exo.state = Player.STATE_READY
        exo.playWhenReady = true
        exo.counters = counters
    }

    private fun start(isLive: Boolean) = dart.ok(CHANNEL, "start", mapOf("playerId" to player.first, "isLive" to isLive))

    /** One 2 s tick of playback: the position advances, and [frames] more are rendered. */
    private fun tick(frames: Int = 0, times: Int = 1) = repeat(times) {
        exo.positionMs += 2_000
        // A moving position with no new rendered frames is what these tests treat as frozen;
        // frames added here count as progress.
        counters.renderedOutputBufferCount += frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
    }

    private fun stalls() = dart.sent(CHANNEL).map { (it.second as Map<*, *>)["stage"] }

    @Test
    fun aLiveStallAsksForARebuildThreeTimesAtMost() {
        start(isLive = true)
        tick(times = 2)
        assertEquals(emptyList<Any>(), stalls())
        // Live: the third frozen tick sends stage 2, the next report comes five ticks later and a
        // third within five more, and after that there are none.
        tick()
        assertEquals(listOf(2), stalls())
        tick(times = 4)
        assertEquals(listOf(2), stalls())
        tick()
        assertEquals(listOf(2, 2), stalls())
        tick(times = 5)
        assertEquals(listOf(2, 2, 2), stalls())
        tick(times = 20)
        assertEquals(3, stalls().size)
    }

    @Test
    fun anOnDemandStallFlushesInPlace() {
        start(isLive = false)
        tick(times = 3)
        assertEquals(emptyList<Any>(), stalls())
        // On demand: the fourth frozen tick sends stage 1 and seeks to the current position.
        tick()
        assertEquals(listOf(1), stalls())
        assertEquals(listOf(exo.positionMs), exo.seeks)
    }

    @Test
    fun noStallWhileFramesAdvanceOrWhilePaused() {
        start(isLive = true)
        tick(frames = 50, times = 5)
        exo.playWhenReady = false
        tick(times = 5)
        exo.playWhenReady = true
        tick(times = 2)
        assertEquals(emptyList<Any>(), stalls())
    }

    @Test
    fun stopEndsTheTicks() {
        start(isLive = true)
        tick()
        assertEquals(true, dart.ok(CHANNEL, "stop"))
        tick(times = 5)
        assertEquals(emptyList<Any>(), stalls())
        start(isLive = true)
        tick()
        dart.ok(CHANNEL, "stop")
        start(isLive = true)
        tick(times = 2)
        assertEquals(emptyList<Any>(), stalls())
        // A fresh start counts from zero: the tick before stop is not carried over, so the report
        // comes on the third tick after restarting.
        tick()
        assertEquals(listOf(2), stalls())
    }

    private companion object {
        const val CHANNEL = "jalvaro/watchdog"
    }
}
