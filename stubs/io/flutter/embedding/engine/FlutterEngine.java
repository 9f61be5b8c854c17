// Flutter embedding stand-in (see README): the engine's messenger, plugins, platform views and
// textures, without a Dart VM or a renderer.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PluginRegistry plugins;
  private final PlatformViewsController platformViewsController = new PlatformViewsController();
  private final FlutterRenderer renderer = new FlutterRenderer();

  /**
   * Registers no plugins itself, unlike Flutter's engine, which runs the generated registrant;
   * FlutterActivity adds them here.
   */
  public FlutterEngine(Context context) {
    plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), dartExecutor.getBinaryMessenger()));
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public PlatformViewsController getPlatformViewsController() {
    return platformViewsController;
  }

  public FlutterRenderer getRenderer() {
    return renderer;
  }
}
