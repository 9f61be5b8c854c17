/*
 * Bridges Dart code to the ExoPlayer instances held by the Flutter video player plugin. Each
 * method call carries a playerId, which exoFor resolves by reflection. The handler then reads or
 * rewrites that player's track selection parameters, swaps its media source, or reports its
 * counters. Subtitle cues flow back over the event channel through one shared listener: select and
 * auto attach it to a single player at a time, while disable and cancelling the stream detach it.
 * The per-player sets make the stats, lifecycle and halt-on-ended listeners register at most once
 * per playerId for this bridge, and attachTo must run before Dart can reach any of this.
 */
package com.jalvaro.pure_visionhd_online

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.LongSparseArray
import android.view.accessibility.CaptioningManager
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException

/**
 * MethodChannel + EventChannel that let Dart list a player's subtitle, audio
 * and video tracks, select subtitle and video tracks, and receive the active
 * subtitle track's cues.
 *
 * Players are located through VideoPlayerPlugin's `videoPlayers` map (reached
 * by reflection), then the player's `getExoPlayer` getter.
 */
class CaptionsBridge(private val context: Context, private val engine: FlutterEngine) {

  private var methodChannel: MethodChannel? = null
  /**
   * Set when Dart starts listening on the event channel and cleared on cancel; while it is null,
   * cue updates are dropped because every send goes through a safe call.
   */
  private var cueSink: EventChannel.EventSink? = null
  /**
   * The one player that cueListener is registered on, or null; attach and detach keep this in step
   * with the actual registration.
   */
  private var listeningTo: ExoPlayer? = null

  /**
   * A CueGroup becomes the list of its non-blank text strings, so cues without text, such as
   * bitmap cues, are skipped, and an empty group sends an empty list.
   */
  private val cueListener = object : Player.Listener {
    override fun onCues(cueGroup: CueGroup) {
      val lines = cueGroup.cues.mapNotNull { it.text?.toString() }.filter { it.isNotBlank() }
      cueSink?.success(lines)
    }
  }

  /**
   * The channels are registered on this engine's messenger, while exoFor looks players up through
   * the engine given to the constructor.
   */
  fun attachTo(engine: FlutterEngine) {
    methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
    methodChannel?.setMethodCallHandler { call, result ->
      try {
        handle(call.method, call, result)
      } catch (e: Exception) {
        // Any exception from a handler, for example a ClassCastException from call.argument when
        // Dart sends the wrong type, is reported to Dart as captions_failed.
        result.error("captions_failed", e.message, null)
      }
    }
    EventChannel(engine.dartExecutor.binaryMessenger, EVENT_CHANNEL).setStreamHandler(
      object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { cueSink = events }
        override fun onCancel(arguments: Any?) {
          cueSink = null
          // Cancelling the stream also unregisters the cue listener, so no player keeps a listener
          // after its cues have nowhere to go.
          detach()
        }
      },
    )
  }

  /**
   * Dispatches on the method name and replies through result once per branch; most player-bound
   * branches answer no_player for an unresolved id, but supported, tracks, videoTracks and
   * audioTracks answer false or an empty list instead.
   */
  private fun handle(method: String, call: MethodCall, result: MethodChannel.Result) {
    when (method) {
      "supported" -> {
        // False covers both an unknown id and a plugin layout that exoFor cannot read.
        val ok = exoFor(playerId(call)) != null
        Log.d("CaptionsBridge", "supported(player=${playerId(call)}) -> $ok")
        result.success(ok)
      }

      "tracks" -> {
        val tracks = tracks(playerId(call))
        Log.d("CaptionsBridge", "tracks(player=${playerId(call)}) -> ${tracks.size}: ${tracks.joinToString { "${it["mimeType"]}/${it["language"]}" }}")
        result.success(tracks)
      }

      "select" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        // A missing groupIndex becomes -1 and fails the bounds check below; indices are positions
        // in currentTracks.groups, the same numbering that tracks() reports.
        val group = call.argument<Number>("groupIndex")?.toInt() ?: -1
        val track = call.argument<Number>("trackIndex")?.toInt() ?: -1
        val groups = exo.currentTracks.groups
        if (group !in groups.indices) {
          result.error("bad_index", "group $group out of bounds", null)
          return
        }
        val g = groups[group]
        if (g.type != C.TRACK_TYPE_TEXT) {
          result.error("not_text", "group $group is not a text track", null)
          return
        }
        // Text is re-enabled in case disable ran earlier, and setOverrideForType replaces any
        // earlier text override, so only one chosen subtitle track is in force.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
          // Accept tracks whose language is undetermined.
          .setSelectUndeterminedTextLanguage(true)
          .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, track))
          .build()
        // Attach the cue-painter listener.
        attach(exo)
        result.success(true)
      }

      "auto" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        // Clear any manual override, re-enable the text pipeline and accept
        // undetermined languages, then paint whatever cues arrive.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
          .clearOverridesOfType(C.TRACK_TYPE_TEXT)
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
          .setSelectUndeterminedTextLanguage(true)
          .build()
        // The override is cleared before the parameters are built, so the track selector picks the
        // text track itself.
        attach(exo)
        result.success(true)
      }

      "disable" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
          .clearOverridesOfType(C.TRACK_TYPE_TEXT)
          .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
          .build()
        // The listener is removed before the empty list is sent, so this blank update is the last
        // cue Dart gets until select or auto attaches again.
        detach()
        cueSink?.success(emptyList<String>()) // clear any painted cue
        result.success(true)
      }

      "setTunneling" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        // A missing enabled argument defaults to false, so a bare call turns tunneling off.
        val enabled = call.argument<Boolean>("enabled") ?: false
        val ok = setTunneling(exo, enabled)
        Log.i("CaptionsBridge", "setTunneling(${playerId(call)}) -> $enabled ok=$ok")
        result.success(ok)
      }

      // Mid-stream media-source swap with per-call request headers.
      "swapSource" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        val url = call.argument<String>("url")
        if (url == null) {
          result.error("no_url", "missing url", null)
          return
        }
        // Headers default to empty, and the hint may be null, in which case swapSource decides the
        // format from the URL alone.
        val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
        val hint = call.argument<String>("formatHint")
        swapSource(exo, url, headers, hint)
        Log.i("CaptionsBridge", "swapSource(player=${playerId(call)}) hint=$hint tolerant=true")
        result.success(true)
      }

      "setAudioEnabled" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        // A missing argument defaults to true; only the audio track type's disabled flag changes,
        // and every other parameter is kept.
        val enabled = call.argument<Boolean>("enabled") ?: true
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
          .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !enabled)
          .build()
        Log.i("CaptionsBridge", "setAudioEnabled(player=${playerId(call)}) -> $enabled")
        result.success(true)
      }

      // Lists the audio tracks with their codec, channel count and whether
      // the device can decode them.
      "audioTracks" -> {
        val exo = exoFor(playerId(call))
        // An unknown player gets an empty list here rather than an error, and a track with no
        // sample MIME type is listed with an empty string.
        if (exo == null) { result.success(emptyList<Map<String, Any?>>()); return }
        val list = mutableListOf<Map<String, Any?>>()
        for (g in exo.currentTracks.groups) {
          if (g.type != C.TRACK_TYPE_AUDIO) continue
          for (i in 0 until g.length) {
            list.add(
              mapOf(
                "mime" to (g.getTrackFormat(i).sampleMimeType ?: ""),
                "supported" to g.isTrackSupported(i),
                "channels" to g.getTrackFormat(i).channelCount,
              ),
            )
          }
        }
        Log.i("CaptionsBridge", "audioTracks(player=${playerId(call)}) -> ${list.joinToString { "${it["mime"]}:${it["supported"]}" }}")
        result.success(list)
      }

      "videoTracks" -> {
        val tracks = videoTracks(playerId(call))
        Log.d("CaptionsBridge", "videoTracks(player=${playerId(call)}) -> ${tracks.size}")
        result.success(tracks)
      }

      "selectVideoTrack" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        // Same validation as select but for video groups; it does not re-enable a disabled video
        // type and leaves the cue listener alone.
        val group = call.argument<Number>("groupIndex")?.toInt() ?: -1
        val track = call.argument<Number>("trackIndex")?.toInt() ?: -1
        val groups = exo.currentTracks.groups
        if (group !in groups.indices) {
          result.error("bad_index", "group $group out of bounds", null)
          return
        }
        val g = groups[group]
        if (g.type != C.TRACK_TYPE_VIDEO) {
          result.error("not_video", "group $group is not a video track", null)
          return
        }
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
          .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, track))
          .build()
        result.success(true)
      }

      "autoVideo" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        // Only video overrides are removed; text overrides and all other parameters stay as they
        // were.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
          .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
        result.success(true)
      }

      // Whether the player requests audio focus.
      "setHandleAudioFocus" -> {
        val exo = exoFor(playerId(call))
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        val handle = call.argument<Boolean>("enabled") ?: true
        // The current attributes are passed back unchanged, so only the handleAudioFocus flag
        // changes.
        exo.setAudioAttributes(exo.audioAttributes, handle)
        result.success(true)
      }

      // Player counters plus the per-player load ledger.
      "playerStats" -> {
        val pid = playerId(call)
        val exo = exoFor(pid)
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        // The load and lifecycle listeners are installed by playerStats itself, so the ledger only
        // counts loads after the first playerStats call for this player, and that first call reads
        // all zeros.
        attachDelivery(pid, exo)
        attachLifecycle(pid, exo)
        val decoder = exo.videoDecoderCounters
        // ensureUpdated makes the counters written on the playback thread visible here; decoder is
        // null when no video decoder counters exist, and rendered and dropped then report -1.
        decoder?.ensureUpdated()
        val d = delivery[pid]
        // videoFormat is null without a video track, which yields an empty codec and -1 for width,
        // height and bitrate.
        val fmt = exo.videoFormat
        result.success(
          mapOf(
            "state" to exo.playbackState,
            "playWhenReady" to exo.playWhenReady,
            "suppression" to exo.playbackSuppressionReason,
            "rendered" to (decoder?.renderedOutputBufferCount ?: -1),
            "dropped" to (decoder?.droppedBufferCount ?: -1),
            "positionMs" to exo.currentPosition,
            "bufferedMs" to exo.totalBufferedDuration,
            "playing" to exo.isPlaying,
            "bytes" to (d?.bytes ?: -1L),
            "loadStarted" to (d?.started ?: -1),
            "loadDone" to (d?.completed ?: -1),
            "loadCanceled" to (d?.canceled ?: -1),
            "loadErrors" to (d?.errors ?: -1),
            "lastLoadError" to (d?.lastError ?: ""),
            "httpStatus" to (d?.lastHttpStatus ?: -1),
            "codec" to (fmt?.sampleMimeType ?: ""),
            "width" to (fmt?.width ?: -1),
            "height" to (fmt?.height ?: -1),
            "bitrate" to (fmt?.bitrate ?: -1),
            "playerError" to describe(exo.playerError),
          ),
        )
      }

      "systemEnabled" -> result.success(systemCaptionsEnabled())

      // Registers, once per player, a listener that halts a live stream when
      // it reaches ENDED.
      "haltLiveOnEnded" -> {
        val pid = playerId(call)
        val exo = exoFor(pid)
        if (exo == null) {
          result.error("no_player", "player not found", null)
          return
        }
        // add returns false for an id already recorded, so repeated calls do not stack listeners
        // on the same player.
        if (haltOnEndedAttached.add(pid)) {
          exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
              if (playbackState == Player.STATE_ENDED && exo.isCurrentMediaItemLive) {
                // stop moves the player to idle and releases loaded media; an item that is not
                // live stays in ENDED.
                exo.stop()
                Log.i("CaptionsBridge", "haltLiveOnEnded(player=$pid) stopped")
              }
            }
          })
        }
        result.success(true)
      }

      // Opens the system caption settings.
      "openSystemSettings" -> result.success(openSystemCaptionSettings())

      else -> result.notImplemented()
    }
  }

  /**
   * Accepts any numeric type from Dart, Int or Long, and maps a missing id to -1, which exoFor
   * rejects.
   */
  private fun playerId(call: MethodCall): Long = call.argument<Number>("playerId")?.toLong() ?: -1

  /** True if the device's framework captioning toggle is on. Best-effort. */
  private fun systemCaptionsEnabled(): Boolean =
    try {
      // The safe cast and the catch turn a missing service or any failure into false.
      val cm = context.getSystemService(Context.CAPTIONING_SERVICE) as? CaptioningManager
      cm?.isEnabled == true
    } catch (e: Exception) {
      false
    }

  /** Open the Android captioning system settings (best-effort). */
  private fun openSystemCaptionSettings(): Boolean =
    try {
      // FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity; when no activity
      // handles the action, the exception is caught and false is returned.
      context.startActivity(Intent("android.settings.CAPTIONING_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    } catch (e: Exception) {
      false
    }

  /**
   * Flattens every text track of every group into maps whose groupIndex and trackIndex the select
   * call takes back unchanged; an unknown player yields an empty list.
   */
  private fun tracks(playerId: Long): List<Map<String, Any?>> {
    val exo = exoFor(playerId) ?: return emptyList()
    val out = mutableListOf<Map<String, Any?>>()
    val groups = exo.currentTracks.groups
    for (gi in groups.indices) {
      val g = groups[gi]
      if (g.type != C.TRACK_TYPE_TEXT) continue
      for (ti in 0 until g.length) {
        val f = g.getTrackFormat(ti)
        // List every text track that has a sample MIME type.
        if (f.sampleMimeType == null) continue
        out.add(
          mapOf(
            "groupIndex" to gi,
            "trackIndex" to ti,
            "label" to f.label,
            "language" to f.language,
            "mimeType" to f.sampleMimeType,
            "selected" to g.isTrackSelected(ti),
            "supported" to g.isTrackSupported(ti),
          ),
        )
      }
    }
    return out
  }

  /**
   * Unlike tracks(), no format is filtered out; width, height and bitrate are Format.NO_VALUE,
   * which is -1, when the stream does not declare them.
   */
  private fun videoTracks(playerId: Long): List<Map<String, Any?>> {
    val exo = exoFor(playerId) ?: return emptyList()
    val out = mutableListOf<Map<String, Any?>>()
    val groups = exo.currentTracks.groups
    for (gi in groups.indices) {
      val g = groups[gi]
      if (g.type != C.TRACK_TYPE_VIDEO) continue
      for (ti in 0 until g.length) {
        val f = g.getTrackFormat(ti)
        out.add(
          mapOf(
            "groupIndex" to gi,
            "trackIndex" to ti,
            "width" to f.width,
            "height" to f.height,
            "bitrate" to f.bitrate,
            "selected" to g.isTrackSelected(ti),
            "supported" to g.isTrackSupported(ti),
          ),
        )
      }
    }
    return out
  }

  private fun attach(exo: ExoPlayer) {
    // The identity check makes repeated select or auto calls on the same player do nothing;
    // switching players first removes the listener from the old one, so cues come from one player
    // at most.
    if (listeningTo === exo) return
    detach()
    exo.addListener(cueListener)
    listeningTo = exo
  }

  private fun detach() {
    // Does nothing when no player is attached.
    listeningTo?.removeListener(cueListener)
    listeningTo = null
  }

  /** Swap the media source on an ExoPlayer, with per-call request headers.
   *
   *  Text and video overrides are cleared, then the player is stopped, given
   *  the new source, set to play when ready and prepared. */
  private fun swapSource(exo: ExoPlayer, url: String, headers: Map<String, String>, formatHint: String?) {
    // The User-Agent comes from the headers map when present, otherwise "ExoPlayer"; the same
    // entry also stays in the map set as default request properties.
    val httpFactory = DefaultHttpDataSource.Factory()
      .setUserAgent(headers["User-Agent"] ?: "ExoPlayer")
      // Follow redirects that switch between http and https.
      .setAllowCrossProtocolRedirects(true)
    if (headers.isNotEmpty()) httpFactory.setDefaultRequestProperties(headers)
    // DefaultDataSource serves file, asset and content URIs itself and hands http and https to
    // httpFactory, so the headers only reach network requests.
    val dataFactory = DefaultDataSource.Factory(context, httpFactory)
    val uri = Uri.parse(url)
    // A substring match, so a URL whose path ends in .m3u8 followed by a query string is still
    // treated as HLS without any hint.
    val isHls = formatHint == "hls" || url.contains(".m3u8")
    // Declare the media type explicitly when a format hint is given, instead
    // of relying on the URL's extension.
    val mediaItemBuilder = MediaItem.Builder().setUri(uri)
    when (formatHint) {
      "hls" -> mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
      "dash" -> mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD)
      "ss" -> mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_SS)
    }
    // Live offset for HLS: target 12 s behind the live edge, kept within 4–60 s.
    if (isHls) {
      mediaItemBuilder.setLiveConfiguration(
        MediaItem.LiveConfiguration.Builder()
          .setTargetOffsetMs(12_000)
          .setMinOffsetMs(4_000)
          .setMaxOffsetMs(60_000)
          .build(),
      )
    }
    // The second extractor-factory argument exposes CEA-608 captions even when the playlist does
    // not declare them; chunkless preparation lets preparation finish from playlist information
    // without first loading a media segment.
    val source: MediaSource =
      if (isHls) {
        // TS extractor flags: allow non-IDR keyframes and detect access units.
        HlsMediaSource.Factory(dataFactory)
          .setExtractorFactory(
            DefaultHlsExtractorFactory(
              DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
              true,
            ),
          )
          .setAllowChunklessPreparation(true)
          .setLoadErrorHandlingPolicy(TolerantLoadPolicy())
          .createMediaSource(mediaItemBuilder.build())
      } else {
        // DefaultMediaSourceFactory picks DASH, SmoothStreaming, HLS or progressive from the MIME
        // type set above or from the URI; the tolerant retry policy applies only to the HLS
        // branch.
        DefaultMediaSourceFactory(dataFactory).createMediaSource(mediaItemBuilder.build())
      }
    // Manual subtitle and video overrides must not carry over to the new source.
    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
      .clearOverridesOfType(C.TRACK_TYPE_TEXT)
      .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
      .build()
    exo.stop()
    // stop runs first so the old source is dropped; resetPosition true starts the new source at
    // its default position, which for live HLS follows the live configuration; without the later
    // prepare the player would stay idle.
    exo.setMediaSource(source, true)
    // Start the new source even if the player was paused.
    exo.playWhenReady = true
    exo.prepare()
  }

  private fun setTunneling(exo: ExoPlayer, enabled: Boolean): Boolean {
    // Tunneling is a DefaultTrackSelector parameter, so when the player's parameters are the base
    // type nothing changes and false is returned.
    val params = exo.trackSelectionParameters as? DefaultTrackSelector.Parameters
      ?: return false
    exo.trackSelectionParameters = params.buildUpon()
      .setTunnelingEnabled(enabled)
      .build()
    return true
  }

  /** Load counters for one player, reported by playerStats. */
  internal class Delivery {
    /**
     * Sum of bytesLoaded over completed loads only; canceled and failed loads add nothing.
     */
    var bytes = 0L
    var started = 0
    var completed = 0
    var canceled = 0
    var errors = 0
    var lastError: String? = null
    /**
     * Stays -1 until an error carries an HTTP response code, and then holds the last such code,
     * even after later loads succeed.
     */
    var lastHttpStatus = -1
  }

  /**
   * Keyed by playerId; this map and the three sets below only ever gain entries in this code.
   */
  private val delivery = HashMap<Long, Delivery>()
  private val deliveryAttached = HashSet<Long>()
  private val lifecycleAttached = HashSet<Long>()
  private val haltOnEndedAttached = HashSet<Long>()

  /** Registers the load-counting listener once per player. */
  private fun attachDelivery(playerId: Long, exo: ExoPlayer) {
    // add returning false means this id already has the listener.
    if (!deliveryAttached.add(playerId)) return
    val d = delivery.getOrPut(playerId) { Delivery() }
    exo.addAnalyticsListener(object : AnalyticsListener {
      override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
      ) {
        d.started++
      }

      override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
      ) {
        d.completed++
        d.bytes += loadEventInfo.bytesLoaded
      }

      override fun onLoadCanceled(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
      ) {
        d.canceled++
      }

      override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
      ) {
        // Every reported load error is counted, including ones the policy then retries, so this
        // can exceed the number of loads that finally failed.
        d.errors++
        d.lastError = describe(error)
        (error as? HttpDataSource.InvalidResponseCodeException)?.let { d.lastHttpStatus = it.responseCode }
      }
    })
  }

  /** Registers, once per player, a listener that logs playback state changes
   *  with the time spent in the previous state, and player errors. */
  private fun attachLifecycle(id: Long, exo: ExoPlayer) {
    if (!lifecycleAttached.add(id)) return
    // elapsedRealtime is monotonic, so the logged durations are not affected by wall-clock
    // changes.
    fun t() = SystemClock.elapsedRealtime()
    exo.addListener(object : Player.Listener {
      // The clock starts when the listener is registered, so the first logged duration measures
      // from the first playerStats call, not from when the state began.
      private var since = t()

      override fun onPlaybackStateChanged(playbackState: Int) {
        val now = t()
        Log.i("CaptionsBridge", "lifecycle(player=$id) state=$playbackState after ${now - since}ms")
        since = now
      }

      override fun onPlayerError(error: PlaybackException) {
        Log.w("CaptionsBridge", "lifecycle(player=$id) error=${describe(error)}")
      }
    })
  }

  /** The exception and up to five of its causes, joined with " <- ". */
  private fun describe(t: Throwable?): String {
    // For an IOException caused by a SocketTimeoutException with message "read timed out", the
    // result is "IOException <- SocketTimeoutException: read timed out"; a null input gives an
    // empty string.
    val parts = ArrayList<String>()
    var current = t
    var depth = 0
    // The depth limit also ends a cause chain that loops back on itself, after six entries.
    while (current != null && depth < 6) {
      parts.add(current.javaClass.simpleName + (current.message?.let { ": $it" } ?: ""))
      current = current.cause
      depth++
    }
    return parts.joinToString(" <- ")
  }

  /**
   * Returns null for a negative id, an unregistered plugin, a missing or differently typed players
   * field, an unknown id, or a getExoPlayer that is absent or returns something else; every
   * reflective failure is swallowed.
   */
  private fun exoFor(playerId: Long): ExoPlayer? {
    if (playerId < 0) return null
    // VideoPlayerPlugin keeps its players in a private map; reach it by
    // reflection, then ask the player for its ExoPlayer.
    try {
      @Suppress("UNCHECKED_CAST")
      val pluginClass = Class.forName(PLUGIN_CLASS) as Class<out FlutterPlugin>
      val plugin = engine.plugins.get(pluginClass) ?: return null
      val field = pluginClass.getDeclaredField(PLAYERS_FIELD)
      field.isAccessible = true
      val map = field.get(plugin) as? LongSparseArray<*> ?: return null
      val vp = map.get(playerId) ?: return null
      // getMethod finds only public methods, including inherited ones.
      val exo = vp.javaClass.getMethod("getExoPlayer").invoke(vp)
      if (exo is ExoPlayer) return exo
    } catch (_: Throwable) { }
    return null
  }

  /**
   * Load error policy that gives up at once on HTTP 401/403/404/410 and on
   * parser errors, and otherwise retries with a quadratic backoff capped at 4 s.
   */
  private class TolerantLoadPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
      val exception = loadErrorInfo.exception
      // Parsing the same bytes again fails the same way, so the error is final and not retried.
      if (exception is ParserException) return C.TIME_UNSET
      val status = (exception as? HttpDataSource.InvalidResponseCodeException)?.responseCode
      if (status == 401 || status == 403 || status == 404 || status == 410) return C.TIME_UNSET
      // errorCount 1 waits 250 ms, 2 waits 1000 ms, 3 waits 2250 ms, and 4 or more reaches the
      // 4000 ms cap, for example 5 would be 6250 ms.
      return minOf((loadErrorInfo.errorCount * loadErrorInfo.errorCount * 250).toLong(), 4_000L)
    }

    // Retry each loadable at least five times.
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = 5
  }

  /**
   * These names must match the Dart side and the video player plugin; if PLUGIN_CLASS or
   * PLAYERS_FIELD stops matching, exoFor returns null for every id without any error.
   */
  companion object {
    private const val METHOD_CHANNEL = "jalvaro/captions"
    private const val EVENT_CHANNEL = "jalvaro/captions/cues"
    private const val PLUGIN_CLASS = "io.flutter.plugins.videoplayer.VideoPlayerPlugin"
    private const val PLAYERS_FIELD = "videoPlayers"
  }
}
