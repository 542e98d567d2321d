/*
 * Starts a system download of a web link for the WebView. It rejects non-http(s) links and copies
 * the WebView's cookies, the user agent and the referer into a DownloadManager request. It names
 * the file from the URL, Content-Disposition and MIME type, and saves it in the public Downloads
 * folder. A short toast confirms the download once it is queued. Any exception along the way is
 * caught and shown as a long toast with its message, so nothing propagates to the caller.
 */
package com.zaltevo.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

object DownloadHelper {
    fun downloadFile(
        context: Context,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        initialReferer: String? = null
    ) {
        try {
            val scheme = Uri.parse(url).scheme
            // Only http and https links can go to DownloadManager; any other scheme throws here
            // and ends up in the error toast below.
            if (scheme != "https" && scheme != "http") {
                throw IllegalArgumentException("Эту ссылку нельзя скачать как обычный файл")
            }

            // Carries the WebView's session cookies for this URL; a null or blank result means no
            // Cookie header is added.
            val cookies = CookieManager.getInstance().getCookie(url)
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                if (userAgent != null) {
                    addRequestHeader("User-Agent", userAgent)
                }
                if (!cookies.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookies)
                }
                if (initialReferer != null) {
                    addRequestHeader("Referer", initialReferer)
                }
                
                if (mimetype != null) {
                    setMimeType(mimetype)
                }
                setDescription("Загрузка медиа из Zaltevo: $fileName")
                setTitle(fileName)
                
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                
                // Allow downloading over metered networks or when roaming
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            
            Toast.makeText(context, "Началась загрузка: $fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка загрузки: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }
}
