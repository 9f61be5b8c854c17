/*
 * Checks MainActivity's update, display and key channels through the Dart helper, changing device
 * state with Robolectric shadows between calls. JUnit builds the class anew for each test, so
 * every test gets its own Dart and activity.
 */
package com.jalvaro.pure_visionhd_online

import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.provider.Settings
import android.view.Display
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dart = Dart()
    private val activity = dart.activity
    private val packages = shadowOf(activity.packageManager)

    private fun update(method: String, arguments: Any? = null) = dart.ok("jalvaro/update", method, arguments)

    @Test
    fun isTvFromLeanbackOrTelevisionUiMode() {
        // isTv is true with either the leanback feature or the television UI mode; the feature is
        // switched off again, so the third check rests on the UI mode alone.
        assertEquals(false, update("isTv"))
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(true, update("isTv"))
        packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        shadowOf(activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(true, update("isTv"))
    }

    @Test
    fun versionAndDevice() {
        // The version code arrives as a Long.
        assertEquals(1L, update("getVersionCode"))
        assertEquals("1.0.0", update("getVersionName"))
        assertEquals(false, update("isFireTv"))
        // isFireTv follows the build manufacturer.
        ShadowBuild.setManufacturer("Amazon")
        assertEquals(true, update("isFireTv"))
    }

    @Test
    fun openDownloaderOnlyWhenInstalled() {
        // Answers false while that launcher activity is not installed; once it is registered, it
        // is the component that gets started.
        assertEquals(false, update("openDownloader"))
        val downloader = ComponentName("com.esaba.downloader", "com.esaba.downloader.MainActivity")
        packages.addActivityIfNotPresent(downloader)
        packages.addIntentFilterForActivity(downloader, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(true, update("openDownloader"))
        assertEquals(downloader, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun installPermissionAndSettings() {
        assertEquals(false, update("canInstallUnknown"))
        packages.setCanRequestPackageInstalls(true)
        assertEquals(true, update("canInstallUnknown"))
        // The settings screen is opened for this app's own package, through a package: data URI.
        assertEquals(true, update("openInstallSettings"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:${activity.packageName}", started.dataString)
    }

    @Test
    fun apkFiles() {
        // An empty path and a missing file both answer null.
        assertNull(update("apkVersionName", mapOf("path" to "")))
        assertNull(update("apkVersionName", mapOf("path" to "/no/such/update.apk")))
        val apk = File(update("apkCachePath") as String)
        assertEquals(File(activity.externalCacheDir, "update.apk"), apk)
        apk.writeText("apk")

        // installApk hands the file to the installer as a content URI from the app's file
        // provider, with the archive mime type and read permission granted.
        assertEquals(true, update("installApk", mapOf("path" to apk.path)))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.jalvaro.pure_visionhd_online.fileprovider/external_cache/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // An empty path is refused with no_path, and a file in filesDir, outside the external
        // cache, fails with install_failed.
        assertEquals("no_path", dart.error("jalvaro/update", "installApk", mapOf("path" to "")))
        val outside = File(activity.filesDir, "update.apk").apply { writeText("apk") }
        assertEquals("install_failed", dart.error("jalvaro/update", "installApk", mapOf("path" to outside.path)))
    }

    @Test
    fun recordingsDirIsMade() {
        // recordingsDir creates the directory under the external files dir before answering.
        val dir = File(update("recordingsDir") as String)
        assertEquals(File(activity.getExternalFilesDir(null), "recordings"), dir)
        assertTrue(dir.isDirectory)
    }

    /** The display offers [modes] and is on the first. */
    private fun modes(vararg modes: Display.Mode) {
        // Sets the supported modes on the default display.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *modes)
        // Robolectric's public setters leave the display on its own mode, so the current one is set here.
        ReflectionHelpers.callStaticMethod<Unit>(
            ShadowDisplayManager::class.java, "changeDisplay",
            ClassParameter.from(Int::class.javaPrimitiveType, Display.DEFAULT_DISPLAY),
            ClassParameter.from(Consumer::class.java, Consumer<DisplayConfig> { it.supportedModes = arrayOf(*modes); it.modeId = modes[0].modeId }),
        )
        // Runs the main looper so the display change is delivered before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every mode is 1080 high; only the width and the refresh rate vary.
     */
    private fun mode(id: Int, hz: Float, width: Int = 1920) =
        ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(width).setHeight(1080).setRefreshRate(hz).build()

    private fun match(fps: Any?) = dart.ok("jalvaro/display", "matchFrameRate", mapOf("fps" to fps))

    /**
     * A value of 0 means the window asks for no particular mode.
     */
    private val preferredMode get() = activity.window.attributes.preferredDisplayModeId

    @Test
    fun matchFrameRateKeepsAnEvenCadenceOrPicksTheFastestEvenMode() {
        // With no modes set yet, a null fps answers 0.0.
        assertEquals(0.0, match(null))
        modes(mode(1, 60f), mode(2, 24f), mode(3, 48f), mode(4, 120f), mode(5, 72f, 3840))
        // At 30 fps the current 60 Hz mode is kept as an even 2x cadence, even though 120 Hz also
        // fits.
        assertEquals(60.0, match(30))
        assertEquals(1, preferredMode)
        // At 23.976 fps, 48 Hz wins as 2x over 24 Hz at 1x, while 72 Hz at 3x and 120 Hz at 5x are
        // not chosen.
        assertEquals(48.0, match(23.976))
        assertEquals(3, preferredMode)
    }

    @Test
    fun matchFrameRateLeavesTheDisplayWhenNoModeFits() {
        modes(mode(1, 60f), mode(2, 50f))
        // Neither 60 Hz (2.5x) nor 50 Hz (about 2.09x) is a whole multiple of 23.976, so the
        // answer is 0.0 and no mode is requested.
        assertEquals(0.0, match(23.976))
        assertEquals(0, preferredMode)
    }

    @Test
    fun resetFrameRatePrefersTheFirstModeAgain() {
        modes(mode(1, 60f), mode(2, 24f))
        assertEquals(24.0, match(23.976))
        assertEquals(2, preferredMode)
        // resetFrameRate asks for the first mode again rather than for no preference.
        assertEquals(true, dart.ok("jalvaro/display", "resetFrameRate"))
        assertEquals(1, preferredMode)
    }

    @Test
    fun backLongPressGoesToDartOnlyWhileArmed() {
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        assertFalse(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, back))
        // The argument is a bare Boolean, not a map.
        assertEquals(true, dart.ok("jalvaro/keys", "setBackHoldArmed", true))
        assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, back))
        // The long press reaches Dart as backLongPress with no arguments.
        assertEquals(listOf("backLongPress" to null), dart.sent("jalvaro/keys"))
        dart.ok("jalvaro/keys", "setBackHoldArmed", false)
        // Once disarmed, the key is not consumed and nothing more is sent.
        assertFalse(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, dart.sent("jalvaro/keys").size)
    }
}
