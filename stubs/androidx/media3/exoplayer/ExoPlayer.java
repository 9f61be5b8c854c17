// media3 stand-in (see README): a player without decoders or network. It keeps what it is given
// and what its own calls imply (prepare with an item: STATE_BUFFERING, told to the listeners; stop:
// STATE_IDLE; release drops the listeners; seeks set the position). What only real media would
// produce sits in the public fields below, and the listeners in lists, for a test to set and walk.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike media3, where ExoPlayer is an interface made by its Builder, this is a concrete class
 * whose public fields a test reads and sets directly.
 */
public class ExoPlayer implements Player {
  public final Renderer[] renderers;
  public final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
  public final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();

  // What only real media would produce.
  public int state = STATE_IDLE;
  public long positionMs;
  public long bufferedMs;
  public Tracks tracks = new Tracks(Collections.emptyList());
  public Format format;
  public DecoderCounters counters;
  public PlaybackException error;
  public boolean live;

  // What the player was given.
  public MediaItem mediaItem;
  public final List<Long> seeks = new ArrayList<>();
  public MediaSource mediaSource;
  public Object videoOutput;
  public boolean handleAudioFocus;
  public boolean released;
  private boolean playWhenReady;
  private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
  private TrackSelectionParameters trackSelectionParameters = DefaultTrackSelector.Parameters.DEFAULT;

  private ExoPlayer(Renderer[] renderers) {
    this.renderers = renderers;
  }

  public static final class Builder {
    private final RenderersFactory renderersFactory;

    public Builder(Context context) {
      this(context, new DefaultRenderersFactory(context));
    }

    public Builder(Context context, RenderersFactory renderersFactory) {
      this.renderersFactory = renderersFactory;
    }

    /**
     * This build may be called more than once, while media3's Builder throws on a second call.
     */
    public ExoPlayer build() {
      return new ExoPlayer(renderersFactory.createRenderers(
          new Handler(Looper.getMainLooper()), new VideoRendererEventListener() {}));
    }
  }

  private void setState(int newState) {
    state = newState;
    for (Player.Listener listener : listeners) listener.onPlaybackStateChanged(newState);
  }

  public void addListener(Player.Listener listener) { listeners.add(listener); }

  public void removeListener(Player.Listener listener) { listeners.remove(listener); }

  public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }

  /**
   * No listener hears of the new item or timeline, unlike media3, which reports both.
   */
  public void setMediaItem(MediaItem item) {
    mediaItem = item;
    mediaSource = null;
    positionMs = 0;
  }

  public void setMediaSource(MediaSource source, boolean resetPosition) {
    mediaSource = source;
    mediaItem = source.getMediaItem();
    if (resetPosition) positionMs = 0;
  }

  public MediaItem getCurrentMediaItem() { return mediaItem; }

  /**
   * With no item this returns, while media3 moves a player with an empty playlist to STATE_ENDED.
   */
  public void prepare() {
    if (state != STATE_IDLE || mediaItem == null) return;
    error = null;
    setState(STATE_BUFFERING);
  }

  public void stop() {
    if (state != STATE_IDLE) setState(STATE_IDLE);
  }

  public void release() {
    listeners.clear();
    analyticsListeners.clear();
    released = true;
    state = STATE_IDLE;
  }

  /**
   * Listeners are not told of the seek, unlike media3, which reports a position discontinuity.
   */
  public void seekTo(long positionMs) {
    this.positionMs = positionMs;
    seeks.add(positionMs);
  }

  /** Without a timeline the default position is the start. */
  public void seekToDefaultPosition() { seekTo(0); }

  public void setVideoSurface(Surface surface) { videoOutput = surface; }

  public void setVideoSurfaceHolder(SurfaceHolder holder) { videoOutput = holder; }

  public boolean getPlayWhenReady() { return playWhenReady; }

  public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }

  public int getPlaybackState() { return state; }

  public int getPlaybackSuppressionReason() { return 0; }

  public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

  public long getCurrentPosition() { return positionMs; }

  public long getTotalBufferedDuration() { return bufferedMs; }

  public Tracks getCurrentTracks() { return tracks; }

  public Format getVideoFormat() { return format; }

  public DecoderCounters getVideoDecoderCounters() { return counters; }

  public PlaybackException getPlayerError() { return error; }

  public boolean isCurrentMediaItemLive() { return live; }

  public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

  public void setTrackSelectionParameters(TrackSelectionParameters parameters) { trackSelectionParameters = parameters; }

  public AudioAttributes getAudioAttributes() { return audioAttributes; }

  public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    this.audioAttributes = audioAttributes;
    this.handleAudioFocus = handleAudioFocus;
  }
}
