/*
 * Exercises the jalvaro/captions channel against a player created the way Dart creates one through
 * video_player. Every test shares one fixture: group 0 holds two video tracks, group 1 two text
 * tracks and group 2 two audio tracks, and in each group only track 0 is supported and selected.
 * Calls carry the player's id unless a test overrides it. Results are read back from the player's
 * track selection parameters, its listeners and the messages sent on the cues channel. Together
 * the tests pin down listings, selection, the cue stream, source swapping with its retry policy,
 * load statistics and system caption settings.
 */
package com.jalvaro.pure_visionhd_online

import android.content.Context
import android.view.accessibility.CaptioningManager
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class CaptionsBridgeTest {
    private val dart = Dart()
    private val player = dart.player()
    /**
     * The player's id as Dart sees it; exo is the same player on the native side.
     */
    private val id = player.first
    private val exo = player.second

    private val video = group(format("video/avc") { width = 1920; height = 1080; bitrate = 5_000_000 }, format("video/avc") { width = 1280; height = 720; bitrate = 2_500_000 })
    private val text = group(format("text/vtt") { label = "English"; language = "en" }, format("application/x-subrip") { language = "de" })
    private val audio = group(format("audio/mp4a-latm") { channelCount = 2 }, format("audio/ac3") { channelCount = 6 })

    init {
        // Installed before any call, so every listing sees the three groups at indices 0 to 2.
        exo.tracks = Tracks(listOf(video, text, audio))
    }

    /**
     * The map on the right of + wins, so passing "playerId" to 99 replaces the real id; the tests
     * use this for the unknown-player cases.
     */
    private fun captions(method: String, arguments: Map<String, Any?> = emptyMap()) =
        dart.ok(CHANNEL, method, mapOf("playerId" to id) + arguments)

    private fun captionsError(method: String, arguments: Map<String, Any?> = emptyMap()) =
        dart.error(CHANNEL, method, mapOf("playerId" to id) + arguments)

    private val parameters get() = exo.trackSelectionParameters

    /**
     * Gives the track indices forced for the group, or null when the group has no override.
     */
    private fun overrideOf(group: Tracks.Group) = parameters.overrides[group.mediaTrackGroup]?.trackIndices

    /**
     * Delivers one CueGroup to every player listener at once; null entries make cues without text.
     */
    private fun cues(vararg lines: String?) = exo.listeners.forEach { listener ->
        listener.onCues(CueGroup(lines.map { Cue.Builder().setText(it).build() }, 0))
    }

    /**
     * Keeps only the arguments of each message sent on the cues channel, giving one list per
     * delivery.
     */
    private fun cueEvents() = dart.sent(CUES).map { it.second }

    @Test
    fun subtitleTracksAndTheirSelection() {
        assertEquals(true, captions("supported"))
        // An unknown id and a missing id both answer false rather than an error.
        assertEquals(false, captions("supported", mapOf("playerId" to 99)))
        assertEquals(false, dart.ok(CHANNEL, "supported"))
        // Only the text group is listed; the second track has no label, so it reports null, and
        // group() made it unsupported and unselected.
        assertEquals(
            listOf(
                mapOf("groupIndex" to 1, "trackIndex" to 0, "label" to "English", "language" to "en", "mimeType" to "text/vtt", "selected" to true, "supported" to true),
                mapOf("groupIndex" to 1, "trackIndex" to 1, "label" to null, "language" to "de", "mimeType" to "application/x-subrip", "selected" to false, "supported" to false),
            ),
            captions("tracks"),
        )
        // Group 3 is past the last group, group 0 is video, and 99 names no player; each case
        // gives its own error code.
        assertEquals("bad_index", captionsError("select", mapOf("groupIndex" to 3, "trackIndex" to 0)))
        assertEquals("not_text", captionsError("select", mapOf("groupIndex" to 0, "trackIndex" to 0)))
        assertEquals("no_player", captionsError("select", mapOf("playerId" to 99)))

        // Text is disabled first, so the assertions below can show that select turns the text type
        // back on.
        exo.trackSelectionParameters = parameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        assertEquals(true, captions("select", mapOf("groupIndex" to 1, "trackIndex" to 1)))
        assertEquals(listOf(1), overrideOf(text))
        assertFalse(C.TRACK_TYPE_TEXT in parameters.disabledTrackTypes)
        // select also allows tracks whose language is undetermined to be chosen.
        assertTrue(parameters.selectUndeterminedTextLanguage)

        // auto drops the text override, and disable turns the text type off again.
        assertEquals(true, captions("auto"))
        assertEquals(null, overrideOf(text))
        assertEquals(true, captions("disable"))
        assertTrue(C.TRACK_TYPE_TEXT in parameters.disabledTrackTypes)
    }

    @Test
    fun cuesReachTheStreamUntilDisabledOrCancelled() {
        dart.messenger.listen(CUES, null)
        captions("select", mapOf("groupIndex" to 1, "trackIndex" to 0))
        // The null and the blank string are dropped, so this delivery reaches Dart as ["Hello",
        // "world"].
        cues("Hello", null, " ", "world")
        // disable sends one empty list, and cues after it are not forwarded.
        captions("disable")
        cues("after disable")
        assertEquals(listOf(listOf("Hello", "world"), emptyList<String>()), cueEvents())

        // Calling auto twice in a row still leaves one forwarder; a second one would send "again"
        // twice and make the count below four.
        captions("auto")
        captions("auto")
        cues("again")
        assertEquals(listOf("again"), cueEvents().last())
        // Cancelling the Dart stream removes exactly one listener from the player.
        val listeners = exo.listeners.size
        dart.messenger.cancel(CUES, null)
        assertEquals(listeners - 1, exo.listeners.size)
        cues("after cancel")
        // The three events are Hello/world, the empty list and again; nothing arrives after the
        // cancel.
        assertEquals(3, cueEvents().size)
    }

    @Test
    fun videoAndAudioTracks() {
        // Video tracks report size and bitrate in place of label and language.
        assertEquals(
            listOf(
                mapOf("groupIndex" to 0, "trackIndex" to 0, "width" to 1920, "height" to 1080, "bitrate" to 5_000_000, "selected" to true, "supported" to true),
                mapOf("groupIndex" to 0, "trackIndex" to 1, "width" to 1280, "height" to 720, "bitrate" to 2_500_000, "selected" to false, "supported" to false),
            ),
            captions("videoTracks"),
        )
        // A negative group index is out of range, and the audio group is not video.
        assertEquals("bad_index", captionsError("selectVideoTrack", mapOf("groupIndex" to -1, "trackIndex" to 0)))
        assertEquals("not_video", captionsError("selectVideoTrack", mapOf("groupIndex" to 2, "trackIndex" to 0)))
        assertEquals(true, captions("selectVideoTrack", mapOf("groupIndex" to 0, "trackIndex" to 1)))
        assertEquals(listOf(1), overrideOf(video))
        assertEquals(true, captions("autoVideo"))
        assertEquals(null, overrideOf(video))

        assertEquals(
            listOf(mapOf("mime" to "audio/mp4a-latm", "supported" to true, "channels" to 2), mapOf("mime" to "audio/ac3", "supported" to false, "channels" to 6)),
            captions("audioTracks"),
        )
        // For an unknown player, audioTracks answers an empty list rather than an error.
        assertEquals(emptyList<Any>(), captions("audioTracks", mapOf("playerId" to 99)))
        // setAudioEnabled adds the audio track type to the disabled set, or removes it from that
        // set.
        captions("setAudioEnabled", mapOf("enabled" to false))
        assertTrue(C.TRACK_TYPE_AUDIO in parameters.disabledTrackTypes)
        captions("setAudioEnabled", mapOf("enabled" to true))
        assertFalse(C.TRACK_TYPE_AUDIO in parameters.disabledTrackTypes)

        assertEquals(true, captions("setHandleAudioFocus", mapOf("enabled" to true)))
        assertTrue(exo.handleAudioFocus)
        assertEquals(true, captions("setTunneling", mapOf("enabled" to true)))
        // Tunneling is held in the DefaultTrackSelector parameters, hence the cast.
        assertTrue((parameters as DefaultTrackSelector.Parameters).tunnelingEnabled)
    }

    @Test
    fun swapSourceToHlsWithTheTolerantPolicy() {
        // Without a url the swap is refused.
        assertEquals("no_url", captionsError("swapSource"))
        // The overrides and the READY state are set up so the swap can be seen to clear the former
        // and restart from the latter.
        exo.trackSelectionParameters = parameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(text.mediaTrackGroup, 1))
            .setOverrideForType(TrackSelectionOverride(video.mediaTrackGroup, 1))
            .build()
        exo.state = Player.STATE_READY
        val states = mutableListOf<Int>()
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { states += playbackState }
        })

        val url = "https://example.com/live/index.m3u8?token=1"
        captions("swapSource", mapOf("url" to url, "headers" to mapOf("User-Agent" to "Box/1.0", "Referer" to "https://example.com/")))
        // The recorded states show the player dropping to IDLE and then buffering the new source.
        assertEquals(listOf(Player.STATE_IDLE, Player.STATE_BUFFERING), states)
        assertTrue(exo.playWhenReady)
        assertTrue(parameters.overrides.isEmpty())
        // No format hint is passed, and the url's .m3u8 path still yields an HLS source.
        val source = exo.mediaSource as HlsMediaSource
        assertEquals(url, exo.mediaItem.localConfiguration!!.uri.toString())
        // The live edge settings in milliseconds: aim for 12 s behind live, never closer than 4 s
        // and never farther than 60 s.
        exo.mediaItem.liveConfiguration.run { assertEquals(listOf(12_000L, 4_000L, 60_000L), listOf(targetOffsetMs, minOffsetMs, maxOffsetMs)) }
        // The User-Agent header becomes the factory's user agent, and the other headers become its
        // default request properties.
        val http = (source.dataSourceFactory as DefaultDataSource.Factory).baseDataSourceFactory as DefaultHttpDataSource.Factory
        assertEquals("Box/1.0", http.userAgent)
        assertEquals("https://example.com/", http.defaultRequestProperties["Referer"])

        val policy = source.loadErrorHandlingPolicy
        fun delay(error: IOException, count: Int) = policy.getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo(LoadEventInfo(0), MediaLoadData(1), error, count))
        // C.TIME_UNSET as a retry delay means no retry, so a malformed playlist and the statuses
        // 401, 403, 404 and 410 fail at once.
        assertEquals(C.TIME_UNSET, delay(ParserException.createForMalformedManifest("bad playlist", null), 1))
        for (status in listOf(401, 403, 404, 410)) assertEquals(C.TIME_UNSET, delay(HttpDataSource.InvalidResponseCodeException(status, null), 1))
        // A 503 is retried after 250 ms times the attempt count squared, capped at 4 s: 250, 1_000
        // and 2_250, then 4_000 where 6_250 would follow.
        assertEquals(listOf(250L, 1_000L, 2_250L, 4_000L, 4_000L), (1..5).map { delay(HttpDataSource.InvalidResponseCodeException(503, null), it) })
        // At least five retries are made for a loadable before its error is reported.
        assertEquals(5, policy.getMinimumLoadableRetryCount(1))
    }

    @Test
    fun swapSourceFormatHints() {
        // The hint wins over the url: there is no .m3u8 here, yet an HLS source with the M3U8 mime
        // type is built.
        captions("swapSource", mapOf("url" to "https://example.com/live", "formatHint" to "hls"))
        assertTrue(exo.mediaSource is HlsMediaSource)
        assertEquals(MimeTypes.APPLICATION_M3U8, exo.mediaItem.localConfiguration!!.mimeType)
        captions("swapSource", mapOf("url" to "https://example.com/manifest", "formatHint" to "dash"))
        assertFalse(exo.mediaSource is HlsMediaSource)
        assertEquals(MimeTypes.APPLICATION_MPD, exo.mediaItem.localConfiguration!!.mimeType)
        // A DASH item keeps its live target offset unset.
        assertEquals(C.TIME_UNSET, exo.mediaItem.liveConfiguration.targetOffsetMs)
        captions("swapSource", mapOf("url" to "https://example.com/Manifest", "formatHint" to "ss"))
        assertEquals(MimeTypes.APPLICATION_SS, exo.mediaItem.localConfiguration!!.mimeType)
    }

    @Test
    fun playerStatsCountTheLoads() {
        assertEquals("no_player", captionsError("playerStats", mapOf("playerId" to 99)))
        captions("playerStats")
        captions("playerStats")
        // Asking twice still leaves one analytics listener, so the counts below are not doubled.
        assertEquals(1, exo.analyticsListeners.size)
        val time = AnalyticsListener.EventTime(0)
        val data = MediaLoadData(1)
        exo.analyticsListeners.single().run {
            repeat(3) { onLoadStarted(time, LoadEventInfo(0), data) }
            // The completed loads carry 1_000 and 500, which the stats report as 1_500 bytes.
            onLoadCompleted(time, LoadEventInfo(1_000), data)
            onLoadCompleted(time, LoadEventInfo(500), data)
            onLoadCanceled(time, LoadEventInfo(0), data)
            // This last error supplies both the error text and the 503 status in the stats.
            onLoadError(time, LoadEventInfo(0), data, HttpDataSource.InvalidResponseCodeException(503, "Busy"), false)
        }
        exo.state = Player.STATE_READY
        exo.counters = DecoderCounters().apply { renderedOutputBufferCount = 120; droppedBufferCount = 3 }
        exo.format = format("video/avc") { width = 1920; height = 1080; bitrate = 5_000_000 }

        val stats = captions("playerStats") as Map<*, *>
        // Keys outside this comparison are dropped by filterKeys; playerError is the empty string
        // when the player has no error.
        assertEquals(
            mapOf(
                "state" to Player.STATE_READY, "rendered" to 120, "dropped" to 3, "bytes" to 1_500L,
                "loadStarted" to 3, "loadDone" to 2, "loadCanceled" to 1, "loadErrors" to 1,
                "lastLoadError" to "InvalidResponseCodeException: Response code: 503 Busy", "httpStatus" to 503,
                "codec" to "video/avc", "width" to 1920, "height" to 1080, "playerError" to "",
            ),
            stats.filterKeys { it !in listOf("playWhenReady", "suppression", "positionMs", "bufferedMs", "playing", "bitrate") },
        )
    }

    @Test
    fun systemCaptionsAndHaltLiveOnEnded() {
        // Answers false until the system captioning setting is turned on through the shadow.
        assertEquals(false, dart.ok(CHANNEL, "systemEnabled"))
        shadowOf(dart.activity.getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager).setEnabled(true)
        assertEquals(true, dart.ok(CHANNEL, "systemEnabled"))
        assertEquals(true, dart.ok(CHANNEL, "openSystemSettings"))
        assertEquals("android.settings.CAPTIONING_SETTINGS", shadowOf(dart.activity.application).nextStartedActivity.action)

        val listeners = exo.listeners.size
        captions("haltLiveOnEnded")
        captions("haltLiveOnEnded")
        // Asking twice adds only one player listener.
        assertEquals(listeners + 1, exo.listeners.size)
        // A non-live stream is left in ENDED; once the stream is live, reaching ENDED moves the
        // player back to IDLE.
        end()
        assertEquals(Player.STATE_ENDED, exo.state)
        exo.live = true
        end()
        assertEquals(Player.STATE_IDLE, exo.state)
    }

    private fun end() {
        // The state is set before the listeners are told, so any listener that reads it sees
        // ENDED.
        exo.state = Player.STATE_ENDED
        exo.listeners.forEach { it.onPlaybackStateChanged(Player.STATE_ENDED) }
    }

    private fun format(mime: String, fields: Format.() -> Unit = {}) = Format().apply { sampleMimeType = mime; fields() }

    /** A group whose first track is supported and selected. */
    private fun group(vararg formats: Format) = Tracks.Group(
        TrackGroup(*formats), false,
        IntArray(formats.size) { if (it == 0) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE },
        BooleanArray(formats.size) { it == 0 },
    )

    private companion object {
        const val CHANNEL = "jalvaro/captions"
        const val CUES = "jalvaro/captions/cues"
    }
}
