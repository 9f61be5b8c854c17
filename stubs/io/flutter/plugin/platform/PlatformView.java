// Flutter embedding stand-in (see README).
package io.flutter.plugin.platform;

import android.view.View;

/**
 * Lacks Flutter's attach and input-connection default methods.
 */
public interface PlatformView {
  View getView();

  void dispose();
}
