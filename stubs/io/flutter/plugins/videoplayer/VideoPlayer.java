// video_player plugin stand-in (see README): one player, host side.
package io.flutter.plugins.videoplayer;

import androidx.media3.exoplayer.ExoPlayer;

public class VideoPlayer {
  private final ExoPlayer exoPlayer;

  VideoPlayer(ExoPlayer exoPlayer) {
    this.exoPlayer = exoPlayer;
  }

  public ExoPlayer getExoPlayer() {
    return exoPlayer;
  }
}
