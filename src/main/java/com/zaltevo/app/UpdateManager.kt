/*
 * Checks a JSON version descriptor over HTTPS and, if it names a higher versionCode, offers the
 * user an in-app update for this same package. Accepting leads to an install-permission check,
 * which may detour through system Settings and resume in onResume. The APK then downloads in a
 * coroutine on the IO scope into the cache directory. The file must pass size, SHA-256,
 * package-name, version and signing-certificate checks before an install intent is posted. The
 * atomic flags checking and downloading stop overlapping checks and downloads, while dialogs,
 * toasts and pendingUpdate are handled on the main thread via mainHandler. close() must be called
 * when the activity goes away so work and queued callbacks stop.
 */
package com.zaltevo.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Manages self-hosted APK updates.
 * Prompts the user to update when a newer versionCode is found.
 */
@Suppress("DEPRECATION")
class UpdateManager(private val activity: Activity) {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope; once close() cancels it,
     * later launches start already-cancelled jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * All UI work triggered from IO threads is queued here, so close() can drop it in one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True while a version check is running; cleared in the check's finally block.
     */
    private val checking = AtomicBoolean(false)
    /**
     * True from the moment a download is accepted until its coroutine's finally block runs.
     */
    private val downloading = AtomicBoolean(false)
    private var progressDialog: AlertDialog? = null
    private var updateDialog: AlertDialog? = null
    /**
     * Kept so the progress dialog's cancel button can cancel the running download.
     */
    private var downloadJob: Job? = null

    /**
     * Set when user goes to Settings to grant "Install unknown apps".
     * When the activity resumes and permission is now granted, download is auto-triggered.
     */
    private var pendingUpdate: VersionInfo? = null

    /* ─────────────────────────── Public API ─────────────────────────── */

    suspend fun checkForUpdates(isManualCheck: Boolean = false) {
        // The body always runs on IO whatever the caller's dispatcher, and the caller suspends
        // until the check ends.
        withContext(Dispatchers.IO) {
            // A second concurrent call fails compareAndSet and returns without touching the
            // network; only the call that set the flag clears it.
            if (!checking.compareAndSet(false, true)) {
                if (isManualCheck) {
                    postToast("Проверка обновлений уже выполняется")
                }
                return@withContext
            }

            try {
                if (isManualCheck) {
                    postToast("Проверяем обновления…")
                }
                val connection = URL(VERSION_URL).openConnection() as HttpURLConnection
                connection.apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "ZaltevoAndroid/2.1.7")
                }

                // This early return still passes through the finally below, so the checking flag
                // is released.
                if (connection.responseCode != 200) {
                    connection.disconnect()
                    if (isManualCheck) {
                        postToast("Сервер обновлений временно недоступен")
                    }
                    return@withContext
                }

                // Reads in 4096-char chunks and throws once the text passes 65536 chars, so a
                // response of exactly 65536 chars is accepted; the exception lands in the generic
                // catch.
                val json = try {
                    connection.inputStream.bufferedReader().use { reader ->
                        val buffer = StringBuilder()
                        val chunk = CharArray(4096)
                        var read: Int
                        while (reader.read(chunk).also { read = it } >= 0) {
                            buffer.append(chunk, 0, read)
                            require(buffer.length <= 65536) { "Слишком большой ответ сервера" }
                        }
                        buffer.toString()
                    }
                } finally {
                    connection.disconnect()
                }

                // Malformed JSON throws here; missing fields take the opt* defaults, and a missing
                // size (0) or sha256 fails the checks below.
                val obj = JSONObject(json)
                val info = VersionInfo(
                    versionCode = obj.optInt("versionCode", 0),
                    versionName = obj.optString("versionName", ""),
                    applicationId = obj.optString("applicationId", "com.zaltevo.app"),
                    apkUrl = obj.optString("apkUrl", ""),
                    sha256 = obj.optString("sha256", ""),
                    size = obj.optLong("size", 0),
                    changelog = obj.optString("changelog", "")
                )

                require(info.applicationId == activity.packageName) { "Некорректные данные обновления" }
                // The range is 1 to 104,857,600 bytes (100 MiB); the declared size is later used
                // as the exact download length.
                require(info.size in 1..(100 * 1024 * 1024L)) { "Некорректные данные обновления" }
                // Exactly 64 hex characters, the hex length of a SHA-256 digest; either letter
                // case is accepted.
                require(info.sha256?.matches(Regex("[a-fA-F0-9]{64}")) == true) { "Некорректные данные обновления" }
                val remote = Uri.parse(info.apkUrl)
                // Only an https URL whose host is in this two-entry set passes; anything else
                // aborts the check with an exception.
                require(remote.scheme == "https" && remote.host in setOf("app-updates.example", "www.app-updates.example")) {
                    "Недопустимый адрес обновления"
                }

                // Only a strictly higher remote versionCode with a non-blank URL leads to a
                // prompt, posted to the main thread.
                if (info.versionCode > getAppVersionCode() && info.apkUrl.isNotBlank()) {
                    mainHandler.post(DispatchTask(this@UpdateManager, 0, info))
                } else if (isManualCheck) {
                    postToast("Установлена актуальная версия Zaltevo 2.1.7")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Update check failed: ${e.message}")
                if (isManualCheck) {
                    postToast("Не удалось проверить обновления. Проверьте подключение к интернету.")
                }
            } finally {
                checking.set(false)
            }
        }
    }

    /**
     * A running download is cancelled at its next ensureActive or suspension;
     * removeCallbacksAndMessages(null) drops every queued progress, toast and dialog post.
     */
    fun close() {
        scope.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        progressDialog?.dismiss()
        updateDialog?.dismiss()
        pendingUpdate = null
    }

    /**
     * Call from Activity.onResume().
     * If permission was just granted (user came back from Settings), auto-start download.
     */
    fun onResume() {
        // The pending update is consumed once; if permission is still missing on return it is
        // dropped and the user must start over.
        val pending = pendingUpdate ?: return
        pendingUpdate = null
        if (activity.packageManager.canRequestPackageInstalls()) {
            downloadAndInstall(pending)
        }
    }

    /* ─────────────────────────── Private helpers ─────────────────────────── */

    private fun promptUpdate(info: VersionInfo) {
        // No prompt while the activity is finishing or a download runs, and none on top of an
        // already visible prompt.
        if (!isAlive() || downloading.get()) return
        if (updateDialog?.isShowing == true) return

        val msg = buildString {
            append("Доступна новая версия Zaltevo ${info.versionName}!\n\n")
            if (!info.changelog.isNullOrBlank()) {
                append(info.changelog)
                append("\n\n")
            }
            append("Хотите обновить приложение сейчас?")
        }

        // The positive button's listener carries the version info and code 1; the negative button
        // only dismisses.
        updateDialog = AlertDialog.Builder(activity)
            .setTitle("Обновление Zaltevo")
            .setMessage(msg)
            .setPositiveButton("Обновить", UpdateDialogListener(this, info, 1))
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun checkInstallPermissionAndDownload(info: VersionInfo) {
        // Without install permission the user first sees an explanation whose positive button
        // (listener code 0) leads toward Settings.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("Разрешение на установку")
                .setMessage(
                    "Разрешите Zaltevo устанавливать обновления на следующем экране, затем вернитесь в приложение. " +
                    "Установку подтвердит Android."
                )
                .setPositiveButton("Настройки", UpdateDialogListener(this, info, 0))
                .setNegativeButton("Отмена", null)
                .show()
        } else {
            downloadAndInstall(info)
        }
    }

    private fun downloadAndInstall(info: VersionInfo) {
        // compareAndSet lets only one download start; the coroutine's finally block clears the
        // flag.
        if (!isAlive() || !downloading.compareAndSet(false, true)) return

        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        // Not cancelable, so back or an outside touch cannot hide it; only the cancel button,
        // which also cancels the job, closes it early.
        progressDialog = AlertDialog.Builder(activity)
            .setTitle("Загрузка Zaltevo ${info.versionName}")
            .setView(bar)
            .setNegativeButton("Отмена") { _, _ -> downloadJob?.cancel() }
            .setCancelable(false)
            .show()

        downloadJob = scope.launch {
            // A fixed file name, deleted first, so bytes from an earlier attempt are never hashed
            // or installed.
            val apkFile = File(activity.cacheDir, "updates/Zaltevo-update.apk")
            var connection: HttpURLConnection? = null
            try {
                File(activity.cacheDir, "updates").mkdirs()
                if (apkFile.exists()) apkFile.delete()

                connection = URL(info.apkUrl).openConnection() as HttpURLConnection
                // Redirects are not followed, so a 3xx reply fails the 200 check below.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", "ZaltevoAndroid/2.1.7")
                connection.connectTimeout = 15000
                connection.readTimeout = 20000
                connection.connect()

                // Returning here still runs the finally block, which disconnects and clears the
                // downloading flag.
                if (connection.responseCode != 200) {
                    postToast("Ошибка скачивания файла обновления (HTTP ${connection.responseCode})")
                    return@launch
                }

                connection.inputStream.use { input ->
                    apkFile.outputStream().use { output ->
                        val buf = ByteArray(8192)
                        var read: Int
                        var total = 0L
                        var lastPct = -1
                        // ensureActive on each chunk makes a cancel take effect within one read,
                        // and the cancellation path deletes the partial file.
                        while (input.read(buf).also { read = it } != -1) {
                            ensureActive()
                            total += read
                            // Aborts as soon as the bytes received exceed the declared size
                            // instead of writing past it.
                            require(total <= info.size) { "Неверный размер APK" }
                            output.write(buf, 0, read)
                            // For example, size 2,000,000 and total 500,000 give 25; progress is
                            // posted only when the percentage changes, so at most 101 posts.
                            val pct = (total * 100 / info.size).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                mainHandler.post { if (isAlive()) bar.progress = pct }
                            }
                        }
                        // A stream that ends early is rejected, so the file length always equals
                        // the declared size.
                        require(total == info.size) { "Файл загружен не полностью" }
                        output.flush()
                    }
                }

                // The local hex digest is lowercase, so the comparison ignores case to accept an
                // uppercase server value.
                if (!info.sha256.isNullOrBlank() && !calculateFileSha256(apkFile).equals(info.sha256, ignoreCase = true)) {
                    apkFile.delete()
                    postToast("Ошибка проверки целостности APK (хэш не совпадает)")
                    return@launch
                }
                ensureActive()
                // Throws IllegalArgumentException on any mismatch, which the generic catch turns
                // into a deleted file and a toast.
                verifyPackage(apkFile, info)
                mainHandler.post(DispatchTask(this@UpdateManager, 1, apkFile))
            } catch (e: CancellationException) {
                apkFile.delete(); throw e
            } catch (e: Exception) {
                apkFile.delete()
                Log.e(TAG, "Download and install failed", e)
                postToast("Сбой загрузки обновления: ${e.localizedMessage}")
            } finally {
                // The flag is cleared before the final post, so a new download can start once this
                // one has fully ended.
                connection?.disconnect()
                downloading.set(false)
                mainHandler.post(LifecycleTask(0, this@UpdateManager))
            }
        }
    }

    /**
     * The authority is the package name plus ".updates"; getUriForFile throws if no such provider
     * exposes the cache path, and the catch below turns that into a toast.
     */
    private fun launchInstallIntent(apkFile: File) {
        try {
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.updates",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the package installer open the content URI; NEW_TASK starts
                // it in its own task.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch installer", e)
            Toast.makeText(activity, "Не удалось открыть установщик: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    private fun getAppVersionCode(): Int =
        try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).let {
                // On API 28+ the long version code is narrowed to Int; if the lookup throws, the
                // build-time code is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else it.versionCode
            }
        } catch (e: Exception) {
            BuildConfig.VERSION_CODE
        }

    private fun verifyPackage(file: File, info: VersionInfo) {
        val pm = activity.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        val downloaded = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: throw IllegalArgumentException("APK не распознан")
        val installed = pm.getPackageInfo(activity.packageName, flags)
        val downloadedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.longVersionCode else downloaded.versionCode.toLong()
        // The APK must be this package, carry exactly the advertised versionCode, and be newer
        // than the running build.
        require(downloaded.packageName == activity.packageName && downloadedCode == info.versionCode.toLong() && downloadedCode > BuildConfig.VERSION_CODE) {
            "Неверный пакет или версия APK"
        }
        // Each signer certificate is hashed with SHA-256 into hex, and the results are compared as
        // sets, so signer order does not matter.
        fun certificates(app: PackageInfo): Set<String> {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) app.signingInfo?.apkContentsSigners else app.signatures
            return (signatures ?: emptyArray()).map {
                MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) }
            }.toSet()
        }
        val installedCertificates = certificates(installed)
        val downloadedCertificates = certificates(downloaded)
        // An empty installed set is rejected, so two packages without readable signers never count
        // as matching.
        require(installedCertificates.isNotEmpty() && installedCertificates == downloadedCertificates) { "Подпись обновления отличается" }
    }

    /**
     * Streams the file in DEFAULT_BUFFER_SIZE chunks and returns lowercase hex, two characters per
     * byte.
     */
    private fun calculateFileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Used before every UI action, since posted work may run after the activity has started
     * finishing.
     */
    private fun isAlive(): Boolean = !activity.isFinishing && !activity.isDestroyed

    /**
     * Safe to call from IO threads because the toast itself is posted to the main thread.
     */
    private fun postToast(msg: String) {
        mainHandler.post(DispatchTask(this, 6, msg))
    }

    /**
     * Being inside the class, these static entry points can reach its private members through
     * with(manager).
     */
    companion object {
        private const val TAG = "UpdateManager"
        private const val VERSION_URL = "https://app-updates.example/downloads/android/version.json"

        @JvmStatic
        fun showUpdateDialog(manager: UpdateManager, info: VersionInfo) = with(manager) {
            // isAlive is rechecked because the post may run after the activity has finished.
            if (isAlive()) promptUpdate(info)
        }

        @JvmStatic
        fun installUpdate(manager: UpdateManager, apkFile: File) = with(manager) {
            if (isAlive()) launchInstallIntent(apkFile)
        }

        // Dismisses the progress dialog on the main thread on every exit path of the download.
        @JvmStatic
        fun dismissProgressDialog(manager: UpdateManager) = with(manager) {
            progressDialog?.dismiss()
            progressDialog = null
        }

        @JvmStatic
        fun showToast(manager: UpdateManager, msg: String) = with(manager) {
            if (isAlive()) Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun onUpdateDialogClick(manager: UpdateManager, info: VersionInfo, dialog: DialogInterface?, which: Int) {
            // The dialog and button arguments are ignored; any click continues to the permission
            // check.
            manager.checkInstallPermissionAndDownload(info)
        }

        @JvmStatic
        fun onInstallPermissionDialogClick(manager: UpdateManager, info: VersionInfo, dialog: DialogInterface?, which: Int) = with(manager) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            // Set before opening Settings so onResume can continue after the user returns; cleared
            // if the Settings screen cannot be opened.
            pendingUpdate = info
            try {
                activity.startActivity(settingsIntent)
            } catch (e: Exception) {
                pendingUpdate = null
                postToast("Не удалось открыть настройки установки")
            }
        }
    }
}
