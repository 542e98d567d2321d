/*
 * The start: runs the app as its Android host would, here under Robolectric, with the stand-ins of
 * stubs/ serving its two outside hosts (README: `mvn -B test -Pstart`, optionally with
 * -Dlink=<deep link> or -Daction=com.zaltevo.app.CHECK_UPDATES). It launches MainActivity as the
 * launcher does (or with the link or action), waits for the update check against the stand-in,
 * prints the page that the WebView loads and the prompt or toast that the check gave, and writes
 * the window, with the dialog over it, to target/start.png.
 */
package standin

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.zaltevo.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() = StandIns().use {
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")
        val action = System.getProperty("action")
        val intent = when {
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            action != null -> Intent(action)
            else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }.setClassName(app, MainActivity::class.java.name)
        println("Starting ${intent.toUri(0)}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.webView)
        println("Page loaded: ${web.lastLoadedUrl}; ZaltevoNative attached: ${web.getJavascriptInterface("ZaltevoNative") != null}")

        // The update check runs on a background thread and posts its answer to the main thread.
        var dialog: AlertDialog? = null
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            dialog = ShadowAlertDialog.getLatestAlertDialog()
            if (dialog != null) return@repeat
            Thread.sleep(100)
        }
        dialog?.let {
            println("Update prompt: ${shadowOf(it).title}")
            println(it.findViewById<TextView>(android.R.id.message)?.text)
        } ?: println("No update prompt")
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        window.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.translate((window.width - it.width) / 2f, (window.height - it.height) / 2f)
            it.draw(canvas)
        }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
