// video_player plugin stand-in (see README), host side: `create {uri}` on flutter.io/videoPlayer
// makes a media3 stand-in player with that item, prepared, and answers its id.
package io.flutter.plugins.videoplayer;

import android.util.LongSparseArray;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class VideoPlayerPlugin implements FlutterPlugin {
  private final LongSparseArray<VideoPlayer> videoPlayers = new LongSparseArray<>();
  private long nextPlayerId;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    new MethodChannel(binding.getBinaryMessenger(), "flutter.io/videoPlayer").setMethodCallHandler((call, result) -> {
      // Only create is handled here; any other method, such as play or dispose, answers
      // notImplemented, whereas the real plugin handles those calls.
      if (!call.method.equals("create")) {
        result.notImplemented();
        return;
      }
      ExoPlayer exoPlayer = new ExoPlayer.Builder(binding.getApplicationContext()).build();
      exoPlayer.setMediaItem(MediaItem.fromUri(call.<String>argument("uri")));
      exoPlayer.prepare();
      long id = nextPlayerId++;
      videoPlayers.put(id, new VideoPlayer(exoPlayer));
      result.success(id);
    });
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    for (int i = 0; i < videoPlayers.size(); i++) videoPlayers.valueAt(i).getExoPlayer().release();
    videoPlayers.clear();
  }
}
