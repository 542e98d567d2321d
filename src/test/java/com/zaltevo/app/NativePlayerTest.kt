/*
 * Robolectric tests of NativePlayerActivity, started with the intent MainActivity builds, either
 * from the page payload through openVideo or from a title with no payload through playTitle.
 * Extension members read the player, its current URI, the radio options, texts and visibility from
 * the activity's views. Tests that fetch sources over the network run inside a StandIns scope.
 */
package com.zaltevo.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class NativePlayerTest {
    private val main = start()

    private fun play(intent: Intent = main.openVideo()) =
        Robolectric.buildActivity(NativePlayerActivity::class.java, intent).setup().get()

    /** As MainActivity opens it without a page payload. */
    private fun playTitle(titleId: Long): NativePlayerActivity {
        // Loads a watch page, asks MainActivity to open the player, and answers its script
        // callback with true so the player activity is started. The started intent then launches
        // the player.
        main.webView.loadUrl("https://videosite.example/anime/$titleId/watch?episode=3")
        main.openNativePlayer("$titleId", 3, "Серия 3", 0.0)
        main.web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        return play(shadowOf(main).nextStartedActivityForResult.intent)
    }

    private val NativePlayerActivity.player get() = findViewById<PlayerView>(R.id.native_player).player!!
    private val Player.uri get() = currentMediaItem?.localConfiguration?.uri?.toString()
    private fun NativePlayerActivity.options(id: Int) = findViewById<RadioGroup>(id).run { (0 until childCount).map { getChildAt(it) as CompoundButton } }
    private fun NativePlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun NativePlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    // Without the stand-ins the media cannot load, so the position stays where the player put it.
    @Test
    fun payloadStartPlaysThePageSourceAtItsPositionVolumeAndSpeed() {
        val player = play().player
        assertEquals(watchPayload.getString("url"), player.uri)
        // Position, volume and speed all come from watchPayload through the intent extras.
        assertEquals(12500L, player.currentPosition)
        assertEquals(0.5f, player.volume)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun startWithoutPayloadLoadsTheSourcesAndPlaysTheFirst() = StandIns().use {
        val activity = playTitle(42)
        val player = activity.player
        // Waits until the asynchronously loaded list has given the player a media item.
        await { player.uri }
        assertEquals("https://zaltevo.online/api/player/media/42/3/kodik-1.wav", player.uri)
        assertEquals(listOf("AniLibria · 1080p", "AniLibria · 720p", "Dream Cast · 720p", "Dream Cast · 480p", "Sibnet · Авто"),
            activity.options(R.id.native_sources).map { it.text.toString() })
        assertTrue(activity.text(R.id.native_status).startsWith("AniLibria · 1080p"))
    }

    @Test
    fun switchingSourceKeepsThePosition() {
        val activity = play()
        activity.player.seekTo(5000)
        // Checking option 1 makes RadioGroup uncheck option 0 and plays source 1 at the same 5000
        // ms.
        activity.options(R.id.native_sources)[1].isChecked = true
        assertEquals("https://zaltevo.online/api/player/media/42/3/kodik-2.wav", activity.player.uri)
        assertEquals(5000L, activity.player.currentPosition)
        assertFalse(activity.options(R.id.native_sources)[0].isChecked)
    }

    @Test
    fun enhanceSwitchSetsAndClearsTheUpscaleEffect() {
        val activity = play()
        val enhance = activity.findViewById<CompoundButton>(R.id.native_enhance)
        enhance.isChecked = true
        // Before any frame has been processed, the effect reports a 0×0 output and 0 frames.
        assertTrue(activity.text(R.id.native_status).contains("Anime4K 0×0 · 0 кадров"))
        // Index 3 of the target options is 2160, and the result keeps that target even after
        // enhance is switched off.
        activity.options(R.id.native_target)[3].isChecked = true
        enhance.isChecked = false
        assertFalse(activity.text(R.id.native_status).contains("Anime4K"))
        assertEquals("2160", shadowOf(activity).apply { activity.finish() }.resultIntent.getStringExtra("enhanceTarget"))
    }

    @Test
    fun pagePlayPauseAndSeekReachThePlayerAndItReportsBack() {
        val activity = play()
        val bridge = main.bridge
        // controlVideo reaches the open player through NativePlaybackEvents, and the resulting
        // pause also pushes a result script to the page.
        bridge.controlVideo("pause", 0.0)
        idle()
        assertFalse(activity.player.playWhenReady)
        assertTrue(main.web.lastEvaluatedJavascript.startsWith("if("))
        assertTrue(main.web.lastEvaluatedJavascript.contains("zaltevo-native-result"))
        bridge.controlVideo("seek", 4.0)
        idle()
        assertEquals(4000L, activity.player.currentPosition)
        bridge.controlVideo("play", 0.0)
        idle()
        assertTrue(activity.player.playWhenReady)
    }

    @Test
    fun loadErrorShowsTheMessageAndRetryLoadsAgain() = StandIns().use {
        val activity = playTitle(1000)
        // Title 1000 has no sources, so the load fails with HTTP 404.
        await { activity.text(R.id.native_message).ifEmpty { null } }
        assertEquals("Сервер источников ответил HTTP 404", activity.text(R.id.native_message))
        assertTrue(activity.shown(R.id.native_retry))
        activity.findViewById<View>(R.id.native_retry).performClick()
        // Retry must request the same title and episode a second time.
        await { it.playerApi.requests["1000/3"]?.takeIf { count -> count == 2 } }
        await { activity.text(R.id.native_message).ifEmpty { null } }
        activity.finish()
        // No source ever became ready, so the result asks the page to fall back to its web player.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("webFallback", false))
    }

    @Test
    fun backReturnsTheResultThatMainActivityReads() {
        val launch = main.openVideo()
        val activity = play(launch)
        activity.findViewById<View>(R.id.native_back).performClick()
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("/anime/42/watch?episode=3", result.resultIntent.getStringExtra("watchIdentity"))
        assertEquals(12500L, result.resultIntent.getLongExtra("positionMs", 0))
        assertEquals(0.5f, result.resultIntent.getFloatExtra("volume", 0f))

        // Passing the result back to MainActivity injects it into the page, carrying the enhance
        // target from the payload.
        shadowOf(main).receiveResult(launch, result.resultCode, result.resultIntent)
        val script = main.web.lastEvaluatedJavascript
        assertTrue(script.contains("zaltevo-native-result") && script.contains("\"enhanceTarget\":\"1440\""))

        val second = play(main.openVideo())
        // The system back goes through the dispatcher callback and also finishes with RESULT_OK.
        second.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
    }
}
