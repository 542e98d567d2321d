/*
 * Provides shared helpers for the Robolectric tests. They launch MainActivity, reach its WebView
 * shadow, ZaltevoNative bridge and root layout, and pump the main looper while background threads
 * finish. They also supply a minimal WebResourceRequest, a host-lookup WebResourceError and a
 * sample watch payload. openVideo ties these together: it loads a watch URL, calls the bridge,
 * answers the last JavaScript callback and returns the intent the activity started for a result.
 */
package com.zaltevo.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * setup() takes the activity through create, start and resume, so the WebView and clients exist
 * when the test body runs.
 */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun start(intent: Intent? = null): MainActivity = launch(intent).get()

val MainActivity.web: ShadowWebView get() = shadowOf(webView)

/**
 * This assumes the content view's first child is a FrameLayout; the cast throws otherwise.
 */
val MainActivity.root: FrameLayout get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [value] gives non-null, while background threads do their work. */
fun <T> await(value: () -> T?): T {
    // 200 rounds 50 ms apart give about ten seconds. Each round idles first, so main-thread posts
    // from finished background work run before value is read.
    repeat(200) {
        idle()
        value()?.let { return it }
        Thread.sleep(50)
    }
    error("Timed out")
}

/**
 * Only the URL and the main-frame flag vary. The request always reports GET, a user gesture, no
 * redirect and no headers.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val offlineError = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

val MainActivity.bridge get() = web.getJavascriptInterface("ZaltevoNative") as ZaltevoNativeBridge

/**
 * url is absolute while the quality URL is site-relative, so openVideo receives both forms.
 */
val watchPayload: JSONObject = JSONObject()
    .put("titleId", "42").put("episode", 3).put("title", "Небесный маршрут").put("position", 12.5)
    .put("url", "https://zaltevo.online/api/player/media/42/3/kodik-1.wav").put("type", "mp4").put("sourceLabel", "AniLibria")
    .put("qualities", JSONArray().put(JSONObject().put("label", "480p").put("url", "/api/player/media/42/3/kodik-2.wav")))
    .put("volume", 0.5).put("speed", 1.5).put("enhanceTarget", "1440")

/** Opens the player as the page does from its watch page, and gives the launch intent. */
fun MainActivity.openVideo(payload: JSONObject = watchPayload): Intent {
    webView.loadUrl("https://videosite.example/anime/42/watch?episode=3")
    assertTrue(bridge.openVideo(payload.toString()))
    // The started activity is read only after the last evaluated script's callback receives
    // "true".
    web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
    return shadowOf(this).nextStartedActivityForResult.intent
}
