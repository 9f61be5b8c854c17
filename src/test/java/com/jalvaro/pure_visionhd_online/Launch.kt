/*
 * Replays a script of Dart calls against a running MainActivity, printing every message sent to
 * Dart and every reply as JSON. Blank lines and lines starting with # are skipped. Every other
 * line is split on whitespace into at most three parts, padded with empty strings. "wait 500"
 * idles the main looper for 500 ms, and "listen" opens a stream on the named channel. Anything
 * else is sent with word as the channel, channel as the method and the rest as JSON arguments,
 * where an empty rest means null.
 */
package com.jalvaro.pure_visionhd_online

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.function.Consumer

/**
 * The start: runs MainActivity in Robolectric and plays the Dart side from the calls file named by
 * -Dcalls (see README). Left out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name a calls file: -Dcalls=FILE"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = controller.get().flutterEngine.dartExecutor.binaryMessenger
        dart.onSent = Consumer { println("to Dart: ${json(it)}") }
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (word, channel, arguments) = (line.split(Regex("\\s+"), limit = 3) + listOf("", "")).take(3)
            when (word) {
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(channel.toLong()))
                "listen" -> dart.listen(channel, null)
                else -> println("reply: ${json(dart.call(word, channel, plain(arguments.ifEmpty { "null" })))}")
            }
        }
        controller.pause().stop()
        println("stopped")
    }

    /**
     * org.json escapes slashes, so they are turned back and channel names print as written.
     */
    private fun json(message: List<Any?>) = JSONObject.wrap(message).toString().replace("\\/", "/")

    /** JSON text as the plain maps, lists and values that Flutter's codec gives a handler. */
    private fun plain(json: String): Any? = convert(JSONTokener(json).nextValue())

    private fun convert(value: Any?): Any? = when (value) {
        // JSON null becomes Kotlin null, objects become maps and arrays become lists, all
        // recursively.
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        else -> value
    }
}
