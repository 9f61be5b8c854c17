// Flutter embedding stand-in (see README): adding a plugin attaches it to the engine.
package io.flutter.embedding.engine.plugins;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no remove, so plugins are never detached here.
 */
public class PluginRegistry {
  private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new HashMap<>();
  private final FlutterPlugin.FlutterPluginBinding binding;

  public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
    this.binding = binding;
  }

  public void add(FlutterPlugin plugin) {
    if (plugins.putIfAbsent(plugin.getClass(), plugin) == null) plugin.onAttachedToEngine(binding);
  }

  public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
    return plugins.get(pluginClass);
  }
}
