/*
 * Answers the web page's JavaScript calls with native features: constant capability values, the
 * app version, vibration, sharing, keep-screen-on, picture-in-picture and native video playback.
 * JavaScript-interface methods run off the UI thread. For that reason, the calls that open
 * players, share or change activity state check their input first and then post the work with
 * runOnUiThread. The companion's static helpers take the bridge and act on its activity.
 */
package com.zaltevo.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import haptics.AnisoloHaptics
import org.json.JSONObject

class ZaltevoNativeBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) {
    /**
     * Resolved through createVibrator on the first vibrate call and then cached, including a null
     * result when no vibrator can be obtained.
     */
    private val vibrator: Vibrator? by lazy { createVibrator(this) }

    @JavascriptInterface
    fun isNativeApp(): Boolean = true

    @JavascriptInterface
    fun isMobileUpscaleOptimized(): Boolean = true

    @JavascriptInterface
    fun getMaxUpscaleDimension(): Int = 1920

    @JavascriptInterface
    fun isCinematicMotionEnabled(): Boolean = true

    @JavascriptInterface
    fun isPictureInPictureSupported(): Boolean =
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    @JavascriptInterface
    fun enterPictureInPicture(): Boolean = activity.enterPipManually()

    @JavascriptInterface
    fun getNativePlayerVersion(): Int = 2

    @JavascriptInterface
    fun openNativePlayer(titleId: String?, episode: Int, title: String?, position: Double) {
        // The preview button that calls this is injected only while the flag is on.
        if (BuildConfig.NATIVE_PLAYER_PREVIEW) activity.runOnUiThread { activity.openNativePlayer(titleId, episode, title, position) }
    }

    @JavascriptInterface
    fun openVideo(json: String?): Boolean {
        // Rejects a null payload, one over 16000 characters, or malformed JSON. The "url" field
        // must also resolve through NativeSourceResolver.mediaUri, though only its null check is
        // used here.
        if (json == null || json.length > 16000) return false
        val item = runCatching { JSONObject(json) }.getOrNull() ?: return false
        NativeSourceResolver.mediaUri(item.optString("url")) ?: return false
        activity.runOnUiThread(DispatchTask(this, 3, item))
        return true
    }

    @JavascriptInterface
    fun controlVideo(action: String?, seconds: Double): Unit {
        // A null action is not in the list, so it returns here; that makes the later action!!
        // non-null. NaN or infinite seconds are dropped as well.
        if (action !in listOf("play", "pause", "seek") || seconds.isNaN() || seconds.isInfinite()) return
        activity.runOnUiThread { NativePlaybackEvents.INSTANCE.control?.invoke(action!!, seconds) }
    }

    @JavascriptInterface
    fun setPlaybackState(playing: Boolean) {
        activity.runOnUiThread(BridgeFlagTask(this, playing, 1))
    }

    @JavascriptInterface
    fun shareUrl(title: String?, url: String?) {
        runCatching {
            val encodedUrl = url?.trim().orEmpty()
            val encodedTitle = title?.trim().orEmpty()
            // When both trimmed inputs are empty there is nothing to share; an absent argument
            // counts as empty.
            if (encodedUrl.isEmpty() && encodedTitle.isEmpty()) return@runCatching
            val payload = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                if (encodedTitle.isNotEmpty()) {
                    putExtra(Intent.EXTRA_SUBJECT, encodedTitle)
                    // For example, title "Ep 1" with a non-empty url gives the text "Ep 1", a
                    // newline, then the url.
                    putExtra(
                        Intent.EXTRA_TEXT,
                        if (encodedUrl.isEmpty()) encodedTitle else "$encodedTitle\n$encodedUrl",
                    )
                } else {
                    putExtra(Intent.EXTRA_TEXT, encodedUrl)
                }
            }
            // The chooser takes the shared title as its heading, or a fixed fallback label when
            // the title is empty.
            val chooser = Intent.createChooser(payload, encodedTitle.ifEmpty { "Поделиться" })
            activity.runOnUiThread(DispatchTask(this@ZaltevoNativeBridge, 2, chooser))
        }
    }

    @JavascriptInterface
    fun keepScreenOn(enabled: Boolean) {
        activity.runOnUiThread(BridgeFlagTask(this, enabled))
    }

    @JavascriptInterface
    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun getAppVersionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun vibrate(durationMs: Long) {
        runCatching {
            val device = vibrator ?: return@runCatching
            if (!device.hasVibrator()) return@runCatching
            // For example, 5 ms becomes 10 and 5000 ms becomes 1000. At 50 ms or less on API 29+,
            // a click effect plays instead of a one-shot of that length.
            val safeMs = durationMs.coerceIn(10L, 1000L)
            val effect = if (safeMs <= 50L && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AnisoloHaptics.click()
            } else {
                VibrationEffect.createOneShot(safeMs, VibrationEffect.DEFAULT_AMPLITUDE)
            }
            device.vibrate(effect)
        }
    }

    companion object {
        @JvmStatic
        fun createVibrator(bridge: ZaltevoNativeBridge): Vibrator? = with(bridge) {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                        ?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
            }.getOrNull()
        }

        @JvmStatic
        fun launchVideo(bridge: ZaltevoNativeBridge, item: JSONObject) = with(bridge) {
            activity.openNativePlayer(
                item.optString("titleId"),
                item.optInt("episode", 1),
                item.optString("title"),
                item.optDouble("position", 0.0),
                item,
            )
        }

        @JvmStatic
        fun applyPlaybackState(bridge: ZaltevoNativeBridge, playing: Boolean) = with(bridge) {
            activity.onPlaybackStateUpdated(playing)
        }

        @JvmStatic
        fun startShareIntent(bridge: ZaltevoNativeBridge, shareIntent: Intent): Unit = with(bridge) {
            // Any exception from starting the chooser is dropped, so a share that cannot open
            // fails silently.
            runCatching {
                activity.startActivity(shareIntent)
            }
        }

        @JvmStatic
        fun applyKeepScreenOn(bridge: ZaltevoNativeBridge, enabled: Boolean): Unit = with(bridge) {
            runCatching {
                if (enabled) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }
}
