// Flutter embedding stand-in (see README): the host activity. It makes the engine, switches from
// the launch theme to the manifest's NormalTheme, and lets the app configure the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
      int normalTheme = metaData == null ? 0 : metaData.getInt("io.flutter.embedding.android.NormalTheme");
      if (normalTheme != 0) setTheme(normalTheme);
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    // No FlutterView is set as content, unlike Flutter's activity, so nothing is drawn.
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  /** Registers the app's plugins, as Flutter's generated registrant does: here video_player. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new VideoPlayerPlugin());
  }
}
