/*
 * Builds a new NativePlayerView for each platform-view request. viewId and args are ignored, so
 * every instance is the same.
 */
package com.jalvaro.pure_visionhd_online

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class NativePlayerViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        NativePlayerView(context)
}
