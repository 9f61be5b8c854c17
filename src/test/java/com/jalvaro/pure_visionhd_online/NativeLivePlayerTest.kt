/*
 * Robolectric tests that open the native live player over its channel, then act as ExoPlayer by
 * setting the fake player's fields and calling every registered Player.Listener, and check the
 * events that reach Dart. The helpers keep the two in step: state and fail set the player's fields
 * first and only then notify the listeners. Every test calls open first, because exo throws until
 * NativeLivePlayer.exo holds a player; stop, or pausing and stopping the activity controller,
 * releases the player and clears that field. idleFor advances the main looper's clock, which is
 * how the recovery deadline is reached without real waiting.
 */
package com.jalvaro.pure_visionhd_online

import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeLivePlayerTest {
    private val dart = Dart()
    /**
     * A getter rather than a stored value, so after a second open it names the new player, and it
     * throws once stop has cleared NativeLivePlayer.exo.
     */
    private val exo: ExoPlayer get() = NativeLivePlayer.exo!!

    private fun open(arguments: Map<String, Any?> = mapOf("url" to URL)) = dart.ok(CHANNEL, "open", arguments)

    /** The events sent to Dart, without the error's details. */
    private fun events() = dart.sent(CHANNEL).map { (it.second as Map<*, *>)["event"] }

    private fun media(event: Player.Listener.() -> Unit) = exo.listeners.forEach(event)

    private fun state(state: Int) {
        // The field is set before the listeners run, so a listener that reads the state back sees
        // the new value.
        exo.state = state
        media { onPlaybackStateChanged(state) }
    }

    private fun fail(code: Int) {
        // The state becomes IDLE and the error is stored before onPlayerError runs, the way a
        // player that has just failed reports them.
        val error = PlaybackException("failed", null, code)
        exo.state = Player.STATE_IDLE
        exo.error = error
        media { onPlayerError(error) }
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun openThenTheMediaEvents() {
        val fixedSizes = mutableListOf<List<Any?>>()
        // A proxy holder that records the arguments of each setFixedSize call and does nothing for
        // any other call.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, args ->
            if (method.name == "setFixedSize") fixedSizes += args.toList()
            null
        } as SurfaceHolder
        // Creates the player's platform view through the factory registered under VIEW_TYPE, then
        // announces the proxy as created, so open attaches the player to it.
        val view = dart.activity.flutterEngine.platformViewsController.registry.factories[VIEW_TYPE]!!
            .create(dart.activity, 0, null).view as SurfaceView
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }

        assertNull(open())
        assertEquals(URL, exo.mediaItem.localConfiguration!!.uri.toString())
        assertTrue(exo.playWhenReady)
        assertSame(holder, exo.videoOutput)
        state(Player.STATE_READY)
        state(Player.STATE_BUFFERING)
        state(Player.STATE_READY)
        // open sends buffering, and the first READY sends playing then rolling; BUFFERING sends
        // buffering, and the second READY sends only playing, so rolling comes once.
        assertEquals(listOf("buffering", "playing", "rolling", "buffering", "playing"), events())

        media { onVideoSizeChanged(VideoSize(1920, 1080)) }
        // 1920x1080 leaves the holder's size alone; 3840x2160 fixes it and sends a size event with
        // both numbers.
        assertEquals(emptyList<Any>(), fixedSizes)
        media { onVideoSizeChanged(VideoSize(3840, 2160)) }
        assertEquals(listOf(listOf(3840, 2160)), fixedSizes)
        assertEquals(mapOf("event" to "size", "width" to 3840, "height" to 2160), dart.sent(CHANNEL).last().second)

        media { onCues(CueGroup(listOf(cue("Hello"), cue(null), cue("world ")), 0)) }
        // The three cues join with newlines, the null one giving an empty line, and the trailing
        // space after world is gone.
        assertEquals(mapOf("event" to "cues", "text" to "Hello\n\nworld"), dart.sent(CHANNEL).last().second)
        state(Player.STATE_ENDED)
        assertEquals("ended", events().last())
    }

    @Test
    fun errorsAreRecoveredInPlaceAtMostTwice() {
        open()
        // First failure: recovered in place, so the state is back at buffering with no seek.
        fail(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        assertEquals(Player.STATE_BUFFERING, exo.state)
        assertEquals(emptyList<Long>(), exo.seeks)
        // Second failure, behind the live window: recovered with a seek to position 0.
        fail(PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        assertEquals(listOf(0L), exo.seeks)
        // One buffering from open and one from each recovery.
        assertEquals(listOf("buffering", "buffering", "buffering"), events())
        // A third failure is not recovered: the player stays idle and Dart gets the error code as
        // what, with extra 0.
        fail(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        assertEquals(Player.STATE_IDLE, exo.state)
        assertEquals(mapOf("event" to "error", "what" to 2004, "extra" to 0), dart.sent(CHANNEL).last().second)
    }

    @Test
    fun aRecoveryWithoutReadyInTimeSendsTheError() {
        open()
        fail(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // Reaching READY within the deadline keeps the pending error from being sent.
        state(Player.STATE_READY)
        idleFor(NativeLivePlayer.RECOVERY_DEADLINE_MS)
        assertFalse("error" in events())

        fail(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        // This recovery never reaches READY: nothing is sent 1 ms before the deadline, and the
        // error goes out once it passes.
        idleFor(NativeLivePlayer.RECOVERY_DEADLINE_MS - 1)
        assertFalse("error" in events())
        idleFor(1)
        assertEquals("error", events().last())
    }

    @Test
    fun onAmlogicTheErrorGoesToDartAtOnce() {
        // No recovery on this hardware: right after open's buffering, the error is sent.
        ShadowBuild.setHardware("Amlogic-S905")
        open()
        fail(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        assertEquals(listOf("buffering", "error"), events())
    }

    @Test
    fun eventsOfAnEndedSessionAreDropped() {
        open()
        val first = exo.listeners.toList()
        open()
        assertTrue(exo.listeners.isNotEmpty())
        val second = exo.listeners.toList()
        // The first session's listeners fire after the second open, and the second session's fire
        // after stop; neither adds an event, leaving only the two buffering events from the opens.
        first.forEach { it.onPlaybackStateChanged(Player.STATE_READY) }
        assertEquals(true, dart.ok(CHANNEL, "stop"))
        assertNull(NativeLivePlayer.exo)
        second.forEach { it.onPlaybackStateChanged(Player.STATE_READY) }
        assertEquals(listOf("buffering", "buffering"), events())

        open()
        val player = exo
        // Pausing and stopping the host activity releases the player, just as the stop call does.
        dart.controller.pause().stop()
        assertTrue(player.released)
        assertNull(NativeLivePlayer.exo)
    }

    @Test
    fun openOptionsAndTheAvOffset() {
        // A missing url and an empty one both fail with no_url.
        assertEquals("no_url", dart.error(CHANNEL, "open", mapOf("url" to "")))
        assertEquals("no_url", dart.error(CHANNEL, "open", emptyMap<String, Any>()))
        // With texture set, open answers 0L and the player draws into a Surface instead of a
        // SurfaceHolder.
        assertEquals(0L, open(mapOf("url" to URL, "texture" to true)))
        assertTrue(exo.videoOutput is Surface)

        val renderer = NativeLivePlayer.offsetRenderer!!
        assertEquals(true, dart.ok(CHANNEL, "setAvSync", mapOf("ms" to 40)))
        // The 40 ms are kept on the renderer as 40_000 µs.
        assertEquals(40_000L, renderer.avOffsetUs)
        // At position 1_000_000 µs, a buffer at 960_000 makes processOutputBuffer return true and
        // one at 990_000 makes it return false.
        assertTrue(renderer.isDue(1_000_000, 960_000))
        assertFalse(renderer.isDue(1_000_000, 990_000))
        open()
        // A new open keeps the offset that was set before it.
        assertEquals(40_000L, NativeLivePlayer.offsetRenderer!!.avOffsetUs)
    }

    @Test
    fun amlogicRendererDropsTheColourDescription() {
        ShadowBuild.setHardware("amlogic")
        open()
        // With amlogic hardware, the player's only renderer is the Amlogic subclass.
        val renderer = exo.renderers.single() as NativeLivePlayer.AmlogicVuiFixVideoRenderer
        val format = Format().apply { width = 3840; height = 2160; colorInfo = ColorInfo(6, 2, 7) }
        val getMediaFormat = protectedMethod("getMediaFormat")
        // Creates an instance of the method's third parameter type through its no-argument
        // constructor, with access checks off.
        val codecMaxValues = getMediaFormat.parameterTypes[2].getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // Method.invoke dispatches virtually, so the subclass's override of getMediaFormat gives
        // the result.
        val mediaFormat = getMediaFormat.invoke(renderer, format, "video/hevc", codecMaxValues, 30f, false, 0) as MediaFormat
        assertEquals(3840, mediaFormat.getInteger(MediaFormat.KEY_WIDTH))
        // The width is kept, but the colour standard, transfer and range are absent even though
        // colorInfo was set.
        for (key in listOf(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.KEY_COLOR_RANGE)) {
            assertFalse(mediaFormat.containsKey(key))
        }
    }

    /**
     * single throws unless exactly one declared method has that name, so an added overload would
     * break this lookup.
     */
    private fun protectedMethod(name: String) =
        MediaCodecVideoRenderer::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }

    private fun MediaCodecVideoRenderer.isDue(positionUs: Long, presentationUs: Long) = protectedMethod("processOutputBuffer")
        .invoke(this, positionUs, 0L, null, null, 0, 0, 1, presentationUs, false, false, Format()) as Boolean

    private fun cue(text: String?) = Cue.Builder().setText(text).build()

    private companion object {
        const val CHANNEL = "jalvaro/native_player"
        const val VIEW_TYPE = "jalvaro/native_player_view"
        const val URL = "https://example.com/live/index.m3u8"
    }
}
