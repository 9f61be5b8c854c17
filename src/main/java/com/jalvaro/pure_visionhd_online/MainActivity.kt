package com.jalvaro.pure_visionhd_online

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {

    private val updateChannelName = "jalvaro/update"
    private val keysChannelName = "jalvaro/keys"
    private val displayChannelName = "jalvaro/display"

    /** When true, a long-press of Back sends 'backLongPress' on [keysChannelName]. */
    private var backHoldArmed = false
    private var keysChannel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        CaptionsBridge(applicationContext, flutterEngine).attachTo(flutterEngine)
        PlaybackWatchdog(flutterEngine).attachTo(flutterEngine)
        NativeLivePlayer.attachTo(applicationContext, flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, displayChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    // Switch the connected display to a refresh rate that matches
                    // the content's frame rate. Returns the resulting rate;
                    // 0 = no change.
                    "matchFrameRate" -> {
                        // A missing or non-numeric fps becomes 0.0, which matchDisplayToContent
                        // answers with 0.
                        val fps = call.argument<Number>("fps")?.toDouble() ?: 0.0
                        result.success(matchDisplayToContent(fps))
                    }
                    // Restore the original display mode.
                    "resetFrameRate" -> {
                        restoreDisplayMode()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }

        keysChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, keysChannelName)
        keysChannel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "setBackHoldArmed" -> {
                    // Anything other than a Boolean argument disarms the hold.
                    backHoldArmed = (call.arguments as? Boolean) ?: false
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, updateChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isTv" -> result.success(isTelevision())
                    "getVersionCode" -> result.success(versionCode())
                    "getVersionName" -> result.success(versionName())
                    "isFireTv" -> result.success(isFireTv())
                    "openDownloader" -> result.success(openDownloader())
                    "canInstallUnknown" -> result.success(canInstallUnknown())
                    "openInstallSettings" -> {
                        openInstallSettings()
                        result.success(true)
                    }
                    "apkVersionName" -> {
                        val path = call.argument<String>("path")
                        result.success(
                            if (path.isNullOrEmpty()) null else apkVersionName(path),
                        )
                    }
                    "apkCachePath" -> {
                        // External cache can be unavailable (null), so internal cache is the
                        // fallback for update.apk.
                        val dir = externalCacheDir ?: cacheDir
                        result.success(File(dir, "update.apk").absolutePath)
                    }
                    "installApk" -> {
                        val path = call.argument<String>("path")
                        if (path.isNullOrEmpty()) {
                            result.error("no_path", "missing apk path", null)
                        } else {
                            try {
                                installApk(path)
                                result.success(true)
                            } catch (e: Exception) {
                                result.error("install_failed", e.message, null)
                            }
                        }
                    }
                    "recordingsDir" -> {
                        // App-specific external storage — .../Android/data/<pkg>/
                        // files/recordings (falls back to internal files dir).
                        var dir = getExternalFilesDir(null) ?: filesDir
                        dir = File(dir, "recordings")
                        dir.mkdirs()
                        result.success(dir.absolutePath)
                    }
                    else -> result.notImplemented()
                }
            }
    }

    // Stop the native live player whenever the activity stops.
    override fun onStop() {
        // The native player is stopped before the activity finishes stopping.
        NativeLivePlayer.stop()
        super.onStop()
    }

    // ── Display frame-rate matching ───────────────
    // Remembered so we can restore the panel's original mode.
    private var defaultDisplayModeId: Int = 0

    // Cadence error below which the current mode is kept as-is.
    private val kDefaultRefreshTolerance = 0.5

    /** Distance of `rate` from the nearest integer multiple of `fps`
     *  (n clamped to ≥1): 0 means rate = fps × n exactly, so every frame is
     *  shown an equal number of times. */
    private fun cadenceErr(fps: Double, rate: Double): Double {
        // Rounding rate/fps picks the nearest multiple. Clamping n to at least 1 means a rate
        // below fps is compared with fps itself. Examples: fps 23.976 at 24Hz gives n=1 and err
        // 0.024; at 60Hz it gives n=3 and err 11.93. fps 25 at 50Hz gives n=2 and err 0.
        val n = Math.round(rate / fps).coerceAtLeast(1L)
        return kotlin.math.abs(rate - fps * n)
    }

    /** Pick + apply the mode. Keeps the current mode if its cadence is already
     *  even; otherwise picks the fastest same-resolution mode of at most 65Hz
     *  whose cadence is even. Returns the rate we ended on, or 0 if we leave the
     *  display as-is. */
    private fun matchDisplayToContent(contentFps: Double): Double {
        // Covers a missing fps (0.0) and keeps cadenceErr away from division by zero. The display
        // is left untouched and 0 means "no change".
        if (contentFps < 1.0) return 0.0
        return try {
            val display = window?.decorView?.display ?: return 0.0
            val current = display.mode
            // 0 means "not recorded yet", so only the mode seen on the first real match is kept
            // for restoreDisplayMode.
            if (defaultDisplayModeId == 0) defaultDisplayModeId = current.modeId
            // With the 0.5 tolerance, 23.976fps content on a 24Hz panel stays put (err 0.024),
            // while 60Hz is replaced (err 11.93).
            val best = if (cadenceErr(contentFps, current.refreshRate.toDouble()) < kDefaultRefreshTolerance) {
                // Current mode already gives an even cadence.
                current
            } else {
                // Only the refresh rate may change. Resolution must match, and the rate is capped
                // at 65Hz.
                display.supportedModes
                    .filter {
                        it.physicalWidth == current.physicalWidth &&
                            it.physicalHeight == current.physicalHeight &&
                            it.refreshRate.toDouble() <= 65.0 &&
                            cadenceErr(contentFps, it.refreshRate.toDouble()) < kDefaultRefreshTolerance
                    }
                    .maxByOrNull { it.refreshRate } ?: run {
                    logAutoFps("no clean mode for ${contentFps}fps; link offers " +
                        display.supportedModes.map { it.refreshRate }.joinToString())
                    return 0.0 // no clean mode; leave the display as-is
                }
            }
            // The mode is already right, so the window's preferred mode is only re-asserted when
            // it differs.
            if (best.modeId == current.modeId) {
                // Already on the best mode: just make sure it is the preferred one.
                if (window.attributes.preferredDisplayModeId != best.modeId) {
                    // runOnUiThread runs at once on the UI thread and otherwise posts. The
                    // returned rate is not proof the switch has happened yet.
                    runOnUiThread {
                        window.attributes = window.attributes.apply {
                            preferredDisplayModeId = best.modeId
                        }
                    }
                }
                return best.refreshRate.toDouble()
            }
            runOnUiThread {
                window.attributes = window.attributes.apply {
                    preferredDisplayModeId = best.modeId
                }
            }
            logAutoFps("content=${contentFps}fps -> mode ${best.modeId} ${best.physicalWidth}x${best.physicalHeight}@${best.refreshRate}")
            best.refreshRate.toDouble()
        } catch (e: Throwable) {
            // Never break playback.
            android.util.Log.w("MainActivity", "matchDisplayToContent failed", e)
            0.0
        }
    }

    private fun logAutoFps(msg: String) {
        android.util.Log.i("MainActivity", "auto-fps: $msg")
    }

    /** Restore the original mode (best-effort). No-op if we never changed it. */
    private fun restoreDisplayMode() {
        // Nothing was ever matched, so there is no original mode to go back to.
        if (defaultDisplayModeId == 0) return
        try {
            runOnUiThread {
                window.attributes = window.attributes.apply {
                    preferredDisplayModeId = defaultDisplayModeId
                }
            }
        } catch (_: Throwable) {
        }
    }

    // Long-press Back → notify Dart (only while armed).
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the long-press. When not armed, Back keeps its default
        // long-press handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && backHoldArmed) {
            keysChannel?.invokeMethod("backLongPress", null)
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    /** True on Android TV / Google TV / Fire TV boxes. */
    private fun isTelevision(): Boolean {
        // Android TV / Google TV launchers declare the leanback feature.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
        // Some boxes only declare the TV hardware feature without leanback.
        if (packageManager.hasSystemFeature("android.hardware.type.television")) return true
        // Checked last, for devices that declare neither TV feature but run in television UI mode.
        val uiMode = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        return uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    private fun versionName(): String = try {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    private fun versionCode(): Long = try {
        @Suppress("DEPRECATION")
        val info = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28. Older releases only have the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCodeCompat()
    } catch (e: Exception) { 0L }

    private fun android.content.pm.PackageInfo.versionCodeCompat(): Long =
        @Suppress("DEPRECATION") versionCode.toLong()

    /**
     * versionName of an APK file on disk, or null if unreadable.
     */
    private fun apkVersionName(path: String): String? {
        return try {
            // A missing file returns null without asking the package manager to parse it.
            if (!File(path).exists()) return null
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(path, 0)?.versionName
        } catch (_: Throwable) {
            null
        }
    }

    /** Whether the "Install unknown apps" permission is granted (API 26+). */
    private fun canInstallUnknown(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else true

    /** Fire TV / Amazon devices. */
    private fun isFireTv(): Boolean =
        packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
            Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    /**
     * Launch the installed Downloader (com.esaba.downloader). Returns false if
     * it isn't installed or can't be started.
     */
    private fun openDownloader(): Boolean {
        val intent = packageManager.getLaunchIntentForPackage("com.esaba.downloader")
            ?: return false
        return try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) { false }
    }

    private fun openInstallSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                // Returning here keeps the app-details screen from opening on top of the
                // install-sources screen.
                return
            } catch (e: Exception) {
                // fall through to the app-info screen
            }
        }
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) { /* nothing we can do */ }
    }

    private fun installApk(path: String) {
        val file = File(path)
        // The authority must equal "<packageName>.fileprovider" as declared for the FileProvider.
        // A file outside its configured paths throws, and the "installApk" handler reports that as
        // install_failed.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer reads the APK through the content URI, so it needs this read grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }
}
