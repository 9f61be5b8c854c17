/*
 * Starts MainActivity through Robolectric and talks to its engine's binary messenger the way Dart
 * would. messenger.call answers a list whose first entry is "success" or "error" and whose second
 * entry is the value or the error code. ok and error check the first entry and return the second.
 * sent reads back the messages the engine sent, which are recorded as channel, method and
 * arguments.
 */
package com.jalvaro.pure_visionhd_online

import android.util.LongSparseArray
import androidx.media3.exoplayer.ExoPlayer
import io.flutter.plugins.videoplayer.VideoPlayer
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric

/** MainActivity as Robolectric builds it, and the Dart side of its engine's channels. */
class Dart {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    fun call(channel: String, method: String, arguments: Any? = null): List<Any?> =
        messenger.call(channel, method, arguments)

    /** The value of a success reply. */
    fun ok(channel: String, method: String, arguments: Any? = null): Any? =
        call(channel, method, arguments).also { assertEquals("success", it[0]) }[1]

    /** The code of an error reply. */
    fun error(channel: String, method: String, arguments: Any? = null): Any? =
        call(channel, method, arguments).also { assertEquals("error", it[0]) }[1]

    /** What was sent to Dart on [channel]: method and arguments. */
    fun sent(channel: String): List<Pair<Any?, Any?>> =
        messenger.sent.filter { it[0] == channel }.map { it[1] to it[2] }

    /** A player made through video_player, as Dart makes one: its id and its media3 player. */
    fun player(uri: String = "https://example.com/movie.mp4"): Pair<Long, ExoPlayer> {
        val id = ok("flutter.io/videoPlayer", "create", mapOf("uri" to uri)) as Long
        val plugin = activity.flutterEngine.plugins.get(VideoPlayerPlugin::class.java)
        // video_player keeps its players in a private LongSparseArray keyed by id, which is read
        // here by reflection to reach the ExoPlayer behind the id Dart got.
        val players = VideoPlayerPlugin::class.java.getDeclaredField("videoPlayers").apply { isAccessible = true }.get(plugin)
        return id to (players as LongSparseArray<*>).get(id).let { (it as VideoPlayer).exoPlayer }
    }
}
