package com.jalvaro.pure_visionhd_online

import android.view.SurfaceHolder

/** Hands the SurfaceView's holder to the player as the surface comes and goes. */
class NativePlayerSurfaceCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) = NativeLivePlayer.onSurface(holder)

    /**
     * The same holder is sent again on every format or size change, so onSurface receives it
     * repeatedly.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) =
        NativeLivePlayer.onSurface(holder)

    override fun surfaceDestroyed(holder: SurfaceHolder) = NativeLivePlayer.onSurface(null)
}
