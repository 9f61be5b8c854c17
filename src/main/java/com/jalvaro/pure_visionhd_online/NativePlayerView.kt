/*
 * Wraps a SurfaceView for Flutter's platform-view system. Its holder callback reports the surface
 * lifecycle to NativeLivePlayer, and dispose detaches the surface.
 */
package com.jalvaro.pure_visionhd_online

import android.content.Context
import android.view.SurfaceView
import android.view.View
import io.flutter.plugin.platform.PlatformView

/** Platform view hosting the SurfaceView the native player renders into. */
internal class NativePlayerView(context: Context) : PlatformView {
    private val surface: SurfaceView = SurfaceView(context).also {
        it.holder.addCallback(NativePlayerSurfaceCallback())
    }

    override fun getView(): View = surface

    /**
     * Detaches the player's surface on dispose as well as on surfaceDestroyed.
     */
    override fun dispose() = NativeLivePlayer.onSurface(null)
}
