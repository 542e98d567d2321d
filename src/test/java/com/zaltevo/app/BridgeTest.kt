/*
 * Robolectric tests of the JavaScript bridge on MainActivity: its fixed answers, its window and
 * wake-lock effects, sharing, vibration, opening the native player with the page's payload,
 * filtering controlVideo calls and passing the native player's result back into the page. Calls
 * the page would make run on a separate thread through fromPage, which then idles so that work
 * posted to the UI thread has run before the assertions.
 */
package com.zaltevo.app

import android.app.Activity
import android.content.Intent
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.VibratorManager
import android.view.WindowManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val activity = start()
    private val bridge = activity.bridge

    /** As the page's JavaScript calls it: from a thread other than the UI thread. */
    private fun fromPage(call: () -> Unit) {
        // join waits for the bridge call itself to return, and idle then runs what it posted to
        // the UI thread.
        Thread(call).apply { start(); join() }
        idle()
    }

    @Test
    fun answersThePage() {
        assertTrue(bridge.isNativeApp())
        // Fixed values the page reads to decide how to use the app: version name and code, player
        // version, and upscale limits.
        assertEquals("2.1.7", bridge.getAppVersion())
        assertEquals(34, bridge.getAppVersionCode())
        assertEquals(2, bridge.getNativePlayerVersion())
        assertTrue(bridge.isMobileUpscaleOptimized() && bridge.isCinematicMotionEnabled())
        assertEquals(1920, bridge.getMaxUpscaleDimension())
    }

    @Test
    fun keepScreenOnSetsTheWindowFlagOnTheUiThread() {
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        fromPage { bridge.keepScreenOn(true) }
        assertTrue(flags() != 0)
        fromPage { bridge.keepScreenOn(false) }
        assertEquals(0, flags())
    }

    @Test
    fun playbackStateHoldsTheWakeLockWhilePlaying() {
        fromPage { bridge.setPlaybackState(true) }
        // The latest wake lock is the one setPlaybackState acquired, and that same object is
        // checked again after release.
        val lock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        fromPage { bridge.setPlaybackState(false) }
        assertFalse(lock.isHeld)
    }

    @Test
    fun shareUrlOpensTheChooser() {
        // The title is trimmed and joined to the URL with a newline in the shared text.
        fromPage { bridge.shareUrl(" Серия 3 ", "https://videosite.example/anime/42") }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Серия 3\nhttps://videosite.example/anime/42", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openVideoLaunchesTheNativePlayerWithThePayload() {
        val intent = activity.openVideo()
        assertEquals(NativePlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(42L, intent.getLongExtra("titleId", 0))
        assertEquals(3, intent.getIntExtra("episode", 0))
        assertEquals(12500L, intent.getLongExtra("positionMs", 0))
        assertEquals("/anime/42/watch?episode=3", intent.getStringExtra("watchIdentity"))
        assertEquals(watchPayload.getString("url"), intent.getStringExtra("mediaUrl"))
        assertEquals("1440", intent.getStringExtra("enhanceTarget"))
    }

    @Test
    fun openVideoRefusesBadPayloads() {
        // Four payloads are refused: text that is not JSON, an over-long URL, another host, and a
        // path outside the player API.
        assertFalse(bridge.openVideo("not json"))
        assertFalse(bridge.openVideo(JSONObject().put("url", "https://zaltevo.online/api/player/x" + "a".repeat(16000)).toString()))
        assertFalse(bridge.openVideo(JSONObject().put("url", "https://evil.example/api/player/x").toString()))
        assertFalse(bridge.openVideo(JSONObject().put("url", "https://zaltevo.online/other").toString()))
    }

    @Test
    fun controlVideoPassesOnlyPlayPauseAndFiniteSeek() {
        val got = mutableListOf<Pair<Any?, Any?>>()
        NativePlaybackEvents.INSTANCE.control = { name: Any?, value: Any? -> got += name to value }
        // An unknown action such as stop and seeks to NaN or infinity are dropped, so only the
        // last three calls reach control, in order.
        for ((action, seconds) in listOf("stop" to 1.0, "seek" to Double.NaN, "seek" to Double.POSITIVE_INFINITY, "play" to 0.0, "pause" to 0.0, "seek" to 12.5)) {
            fromPage { bridge.controlVideo(action, seconds) }
        }
        assertEquals(listOf("play" to 0.0, "pause" to 0.0, "seek" to 12.5), got)
    }

    @Test
    fun vibratePlaysAClickForShortPulsesAndAClampedOneShotOtherwise() {
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java).defaultVibrator)
        // A 5 ms pulse plays the predefined click, 5000 ms is clamped to a 1000 ms one-shot, and
        // 200 ms is passed through unchanged.
        bridge.vibrate(5)
        assertEquals(VibrationEffect.EFFECT_CLICK, vibrator.effectId)
        bridge.vibrate(5000)
        assertEquals(1000L, vibrator.milliseconds)
        bridge.vibrate(200)
        assertEquals(200L, vibrator.milliseconds)
    }

    @Test
    fun nativePlayerResultReachesThePageOnlyWithOkAndIdentity() {
        val launch = activity.openVideo()
        val before = activity.web.lastEvaluatedJavascript
        // A cancelled result leaves the page script unchanged, even though it carries a watch
        // identity.
        shadowOf(activity).receiveResult(launch, Activity.RESULT_CANCELED, Intent().putExtra("watchIdentity", "/anime/42/watch?episode=3"))
        assertEquals(before, activity.web.lastEvaluatedJavascript)

        val again = activity.openVideo()
        val pause = activity.web.lastEvaluatedJavascript
        // An OK result without watchIdentity runs no script beyond the one openVideo itself left.
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent().putExtra("positionMs", 61500L))
        assertEquals(pause, activity.web.lastEvaluatedJavascript)

        val third = activity.openVideo()
        shadowOf(activity).receiveResult(third, Activity.RESULT_OK, Intent().putExtra("positionMs", 61500L).putExtra("watchIdentity", "/anime/42/watch?episode=3"))
        val script = activity.web.lastEvaluatedJavascript
        // The script checks the page's path and episode, defaulting to 1, before applying the
        // state. 61500 ms appears as 61.5 seconds in the payload and as a division in the
        // currentTime assignment.
        assertTrue(script.contains("location.pathname===\"\\/anime\\/42\\/watch\""))
        assertTrue(script.contains("(new URLSearchParams(location.search).get('episode')||'1')===\"3\""))
        assertTrue(script.contains("\"position\":61.5"))
        assertTrue(script.contains("v.currentTime=61500/1000"))
    }
}
