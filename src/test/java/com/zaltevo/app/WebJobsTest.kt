/*
 * Exercises how MainActivity wires its WebView and window: which navigations stay in the WebView,
 * downloads handed to DownloadManager, fullscreen video and the back-button order,
 * picture-in-picture params and actions, and the preferred display mode. Every effect is read
 * through Robolectric shadows: started intents, toasts, wake locks, JavaScript interfaces and
 * window attributes. The picture-in-picture test also wraps the system's activity client
 * controller by reflection to see the params passed to it.
 */
package com.zaltevo.app

import android.app.ActivityClient
import android.app.DownloadManager
import android.app.IActivityClientController
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.view.Display
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    @Test
    fun navigationStaysInTheSiteChecksUpdatesAndHandsOtherSchemesOn() {
        val activity = start()
        val client = activity.web.webViewClient
        val view = activity.webView
        // The www host counts as the site, so false lets the WebView load it.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://www.videosite.example/anime/1")))
        // The check-updates link is intercepted and starts a check. No StandIns runs in this
        // class, and the toast awaited is the check's failure.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://videosite.example/download?action=check-updates")))
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Не удалось проверить обновления") } }

        // A non-web scheme is consumed and handed to another activity with the same data.
        assertTrue(client.shouldOverrideUrlLoading(view, request("tg://resolve?domain=zaltevo")))
        assertEquals("tg://resolve?domain=zaltevo", shadowOf(activity).nextStartedActivity.dataString)

        // Another host is not overridden. The bridge stays unattached until the site's page
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://other.example/")))
        assertNull(activity.web.getJavascriptInterface("ZaltevoNative"))
        client.onPageStarted(view, "https://videosite.example/", null)
        client.onPageStarted(view, "https://videosite.example/", null)
        // After two page starts on the site, the bridge is attached and the WebView has been
        // reloaded exactly once.
        assertNotNull(activity.web.getJavascriptInterface("ZaltevoNative"))
        assertEquals(1, activity.web.reloadInvocations)
    }

    @Test
    fun downloadsAreEnqueuedWithTheSessionAndNonWebLinksRefused() {
        val activity = start()
        activity.webView.loadUrl("https://videosite.example/anime/42")
        // The cookie is set for the file URL itself. The enqueued request must carry it, the
        // listener's user agent and the current page as Referer.
        CookieManager.getInstance().setCookie("https://videosite.example/files/ep1.mp4", "session=abc")
        activity.web.downloadListener.onDownloadStart("https://videosite.example/files/ep1.mp4", "UA/1", "attachment; filename=\"ep1.mp4\"", "video/mp4", 100)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(
            mapOf("User-Agent" to "UA/1", "Cookie" to "session=abc", "Referer" to "https://videosite.example/anime/42"),
            request.requestHeaders.associate { it.first to it.second },
        )
        // The file name is taken from the Content-Disposition header and placed under the Download
        // directory.
        assertTrue(request.destination.toString().endsWith("/Download/ep1.mp4"))
        assertEquals("Началась загрузка: ep1.mp4", ShadowToast.getTextOfLatestToast())

        // An ftp link is refused before any request is made, so the count stays at one and an
        // error toast is shown.
        activity.web.downloadListener.onDownloadStart("ftp://videosite.example/ep2.mp4", "UA/1", null, null, 0)
        assertEquals(1, downloads.getRequestCount())
        assertEquals("Ошибка загрузки: Эту ссылку нельзя скачать как обычный файл", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fullscreenVideoHoldsTheScreenAndBackLeavesItThenWalksHistoryThenFinishes() {
        val activity = start()
        val video = View(activity)
        var hidden = 0
        // Entering fullscreen adds the custom view to the root layout, hides the system bars and
        // acquires a wake lock.
        activity.web.webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertEquals(activity.root, video.parent)
        assertFalse(ViewCompat.getRootWindowInsets(activity.window.decorView)!!.isVisible(WindowInsetsCompat.Type.systemBars()))
        val lock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)

        // Back runs in a fixed order. First it leaves fullscreen: the view is removed, the
        // callback runs once and the lock is released. Next it goes back in history while
        // canGoBack is true. Only after that does it finish the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertFalse(lock.isHeld)
        activity.web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        activity.web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Records the picture-in-picture params that the activity hands to the system. */
    private fun withPipParams(test: (List<PictureInPictureParams>) -> Unit) {
        val seen = mutableListOf<PictureInPictureParams>()
        // The current controller is read through a hidden static method, because every call must
        // still reach it.
        val system = ActivityClient::class.java.getDeclaredMethod("getActivityClientController").apply { isAccessible = true }.invoke(null)
        // The proxy records argument 1 of setPictureInPictureParams and forwards every call. A
        // method with no arguments gets null args, hence the empty array. The previous controller
        // is kept and restored in finally, so later tests see the normal one.
        val known = ActivityClient.setActivityClientController(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IActivityClientController::class.java)) { _, method, args ->
            if (method.name == "setPictureInPictureParams") seen += args[1] as PictureInPictureParams
            method.invoke(system, *(args ?: emptyArray()))
        } as IActivityClientController)
        try {
            test(seen)
        } finally {
            ActivityClient.setActivityClientController(known)
        }
    }

    @Test
    fun pictureInPictureFollowsPlaybackAndItsActionsRunInThePage() = withPipParams { params ->
        val controller = launch()
        val activity = controller.get()
        // Picture-in-picture params are sent only while the feature is reported present.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // Playback on turns auto-enter on and offers rewind, pause and forward actions. Playback
        // off turns auto-enter back off.
        activity.onPlaybackStateUpdated(true)
        assertTrue(params.last().isAutoEnterEnabled)
        assertEquals(listOf("Назад 10с", "Пауза", "Вперед 10с"), params.last().actions.map { it.title.toString() })
        activity.onPlaybackStateUpdated(false)
        assertFalse(params.last().isAutoEnterEnabled)

        activity.onPlaybackStateUpdated(true)
        // Leaving the app while playing enters picture-in-picture.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // Action broadcasts are sent with the app's package set. Each runs a script in the page;
        // rewind shifts currentTime by -10 seconds.
        activity.sendBroadcast(Intent("com.zaltevo.app.PIP_ACTION_REWIND").setPackage(activity.packageName))
        idle()
        assertTrue(activity.web.lastEvaluatedJavascript.contains("v.currentTime + (-10)"))
        activity.sendBroadcast(Intent("com.zaltevo.app.PIP_ACTION_PLAY_PAUSE").setPackage(activity.packageName))
        idle()
        // The play/pause script reports "false", and the middle action becomes "Воспроизведение",
        // a new params set.
        activity.web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals("Воспроизведение", params.last().actions[1].title)

        assertTrue(activity.bridge.isPictureInPictureSupported())
        assertTrue(activity.bridge.enterPictureInPicture())
    }

    @Test
    fun highestRefreshRateAtTheCurrentResolutionIsPreferredOutsidePowerSave() {
        val controller = launch()
        val activity = controller.get()
        val current = activity.display!!.mode
        val (w, h) = current.physicalWidth to current.physicalHeight
        // Three modes are offered: 60 Hz and 120 Hz at the current resolution, and 144 Hz at
        // double the resolution.
        ShadowDisplayManager.setSupportedModes(activity.display!!.displayId,
            Display.Mode(current.modeId, w, h, 60f), Display.Mode(current.modeId + 1, w, h, 120f), Display.Mode(current.modeId + 2, w * 2, h * 2, 144f))
        controller.pause().resume()
        // The fastest mode at the current resolution wins, so 120 Hz is chosen, not 144 Hz, whose
        // resolution differs.
        assertEquals(current.modeId + 1, activity.window.attributes.preferredDisplayModeId)
        assertEquals(120f, activity.window.attributes.preferredRefreshRate)

        // In power-save mode, the resume after it leaves the preferred refresh rate at 0, with no
        // rate requested.
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        controller.pause().resume()
        assertEquals(0f, activity.window.attributes.preferredRefreshRate)
    }
}
