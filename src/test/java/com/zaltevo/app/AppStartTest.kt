/*
 * Robolectric tests of which URL MainActivity's WebView loads at start-up for launcher, deep-link
 * and shortcut intents, that the bridge is attached under ZaltevoNative, and that the loaded page
 * survives recreation. Each test starts the activity through start or launch and reads the last
 * URL the WebView loaded.
 */
package com.zaltevo.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val home = "https://videosite.example/"

    @Test
    fun launcherStartLoadsHomeWithBridge() {
        val activity = start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals(home, activity.web.lastLoadedUrl)
        assertTrue(activity.web.getJavascriptInterface("ZaltevoNative") is ZaltevoNativeBridge)
    }

    @Test
    fun deepLinksLoadOnlyTheSiteHosts() {
        fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        assertEquals("https://www.videosite.example/anime/42", start(view("https://www.videosite.example/anime/42")).web.lastLoadedUrl)
        // A link to another host, or a plain http link to the site, falls back to home.
        assertEquals(home, start(view("https://evil.example/anime/42")).web.lastLoadedUrl)
        assertEquals(home, start(view("http://videosite.example/anime/42")).web.lastLoadedUrl)

        val controller = launch()
        controller.newIntent(view("https://videosite.example/calendar"))
        assertEquals("https://videosite.example/calendar", controller.get().web.lastLoadedUrl)
        // On a running activity, a link to a host other than the site or its www form leaves the
        // current page loaded.
        controller.newIntent(view("https://sub.videosite.example/x"))
        assertEquals("https://videosite.example/calendar", controller.get().web.lastLoadedUrl)
    }

    @Test
    fun eachShortcutDoesWhatItNames() {
        val activity = start()
        val intents = mutableListOf<Intent>()
        // Reads every intent element of the shortcuts resource in document order and rebuilds each
        // one with its action, target class and optional data.
        val xml = activity.resources.getXml(R.xml.shortcuts)
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG || xml.name != "intent") continue
            val attr = { name: String -> xml.getAttributeValue("http://schemas.android.com/apk/res/android", name) }
            intents += Intent(attr("action")).setClassName(attr("targetPackage"), attr("targetClass"))
                .apply { attr("data")?.let { data = Uri.parse(it) } }
        }
        assertEquals(4, intents.size)
        // The first three shortcuts open site sections under home, while the fourth carries a
        // custom action instead of a URL.
        val loaded = intents.take(3).map { start(it).web.lastLoadedUrl }
        assertEquals(listOf("calendar", "history", "manga").map { home + it }, loaded)
        assertEquals("com.zaltevo.app.CHECK_UPDATES", intents[3].action)
        start(intents[3])
        // Under test the update check fails, which appears as a toast; the test waits for that
        // toast through await.
        assertNotNull(await { ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith("Не удалось проверить") } })
    }

    @Test
    fun recreationKeepsTheWebViewState() {
        val controller = launch()
        controller.get().web.pushEntryToHistory("https://videosite.example/anime/42")
        // After recreation, the page that was in the WebView's history is the one loaded again.
        controller.recreate()
        assertEquals("https://videosite.example/anime/42", controller.get().web.lastLoadedUrl)
    }
}
