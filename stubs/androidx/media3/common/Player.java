// media3 stand-in (see README).
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

public interface Player {
  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  interface Listener {
    default void onPlaybackStateChanged(int playbackState) {}

    default void onRenderedFirstFrame() {}

    default void onVideoSizeChanged(VideoSize videoSize) {}

    default void onPlayerError(PlaybackException error) {}

    default void onCues(CueGroup cueGroup) {}

    default void onTracksChanged(Tracks tracks) {}
  }
}
