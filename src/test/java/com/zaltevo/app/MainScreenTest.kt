/*
 * Robolectric tests of MainActivity's main screen: the offline screen and its retry,
 * pull-to-refresh, how the root is padded from window insets in normal, fullscreen and PiP modes,
 * the WebView consuming its insets, and the file chooser callback. Views are reached by child
 * index under root, so the tests depend on the layout order: the refresh layout at 0 and the
 * offline screen at 2.
 */
package com.zaltevo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The system bars are 10/50/20/40 and the keyboard is 300 at the bottom, so the expected
     * bottom padding is the larger value, 300.
     */
    private val insets = WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 50, 20, 40))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
        .build()

    private fun MainActivity.padding() = root.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) }

    @Test
    fun offlineScreenShowsForMainFrameErrorsAndRetryReloads() {
        val activity = start()
        val offline = activity.root.getChildAt(2) as ViewGroup
        val client = activity.web.webViewClient
        // An error for a sub-resource leaves the page shown; only main-frame errors switch to the
        // offline screen.
        client.onReceivedError(activity.webView, request("https://videosite.example/a.png", mainFrame = false), offlineError)
        assertEquals(View.GONE, offline.visibility)
        client.onReceivedError(activity.webView, request("https://videosite.example/"), offlineError)
        assertEquals(View.VISIBLE, offline.visibility)
        assertEquals(View.GONE, activity.root.getChildAt(0).visibility)

        // The offline screen's child at index 2 is the retry button. Clicking it brings the page
        // back and reloads exactly once.
        offline.getChildAt(2).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.VISIBLE, activity.root.getChildAt(0).visibility)
        assertEquals(1, activity.web.reloadInvocations)

        client.onReceivedError(activity.webView, request("https://videosite.example/"), offlineError)
        // A new page starting also hides the offline screen, with no retry click needed.
        client.onPageStarted(activity.webView, "https://videosite.example/catalog", null)
        assertEquals(View.GONE, offline.visibility)
        assertEquals(View.VISIBLE, activity.root.getChildAt(0).visibility)
    }

    @Test
    fun pullToRefreshReloadsThePage() {
        val activity = start()
        // Reads SwipeRefreshLayout's private listener field by reflection and calls it, as a pull
        // gesture would.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(activity.root.getChildAt(0)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, activity.web.reloadInvocations)
    }

    @Test
    fun rootIsPaddedBySystemBarsOrKeyboardButNotInFullscreenOrPip() {
        val activity = start()
        ViewCompat.dispatchApplyWindowInsets(activity.root, insets)
        assertEquals(listOf(10, 50, 20, 300), activity.padding())

        // While the page shows a fullscreen custom view, the root gets no padding at all.
        activity.web.webChromeClient.onShowCustomView(View(activity), null)
        ViewCompat.dispatchApplyWindowInsets(activity.root, insets)
        assertEquals(listOf(0, 0, 0, 0), activity.padding())

        activity.web.webChromeClient.onHideCustomView()
        activity.enterPipManually()
        ViewCompat.dispatchApplyWindowInsets(activity.root, insets)
        assertEquals(listOf(0, 0, 0, 0), activity.padding())
    }

    @Test
    fun webViewLeavesSystemBarInsetsToTheRootOnSdk35() {
        val activity = start()
        // Api35Helper.applyWebInsetsFix answers every insets dispatch on the WebView with
        // WindowInsets.CONSUMED, which this test checks.
        assertTrue(activity.webView.dispatchApplyWindowInsets(insets.toWindowInsets()).isConsumed)
    }

    @Test
    fun fileChooserReceivesPickedUrisAndNullWhenLeftOpen() {
        val controller = launch()
        val activity = controller.get()
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received += it }
        activity.web.webChromeClient.onShowFileChooser(activity.webView, callback, null)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val picked = Uri.parse("content://files/1")
        // A picked URI given as the result's data reaches the callback as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received.single())

        activity.web.webChromeClient.onShowFileChooser(activity.webView, callback, null)
        // Destroying the activity while the picker is still open answers the callback with null,
        // and only once.
        controller.pause().stop().destroy()
        assertEquals(null, received[1])
        assertFalse(received.size > 2)
    }
}
