/*
 * Drives UpdateManager through MainActivity against the update server that StandIns runs. That
 * server's version.json describes the built APK, and a test can change it through overrides before
 * starting the activity. The tests cover the silent prompt at launch, the manual check by the
 * CHECK_UPDATES action and its toasts, the install-permission round trip through Settings, and the
 * download: it is installed when signer and sha256 match, or refused and deleted otherwise.
 * Results arrive from background threads, so the tests wait with await on the latest dialog or
 * toast.
 */
package com.zaltevo.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.StandIns
import java.io.File
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets fresh servers and empty
     * overrides; stop closes them after each test.
     */
    private val standIns = StandIns()

    @After
    fun stop() = standIns.close()

    /**
     * Matching both the title and isShowing keeps an earlier dialog that is still reported as the
     * latest from being taken for the awaited one.
     */
    private fun dialog(title: String): AlertDialog =
        await { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == title && it.isShowing } }

    private fun toast(text: String) = await { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }

    @Test
    fun silentCheckAtStartPromptsForTheNewerVersion() {
        start()
        val prompt = dialog("Обновление Zaltevo")
        // 2.1.8 comes from the versionName that the server reads out of the built APK with aapt.
        assertTrue(shadowOf(prompt).message.contains("Доступна новая версия Zaltevo 2.1.8!"))
    }

    @Test
    fun manualCheckToastsUpToDateOrTheFailureWhileTheActivityLives() {
        // With versionCode 34 advertised, the manual check finds nothing newer and names the
        // installed 2.1.7.
        standIns.updates.overrides.put("versionCode", 34)
        start(Intent("com.zaltevo.app.CHECK_UPDATES"))
        toast("Установлена актуальная версия Zaltevo 2.1.7")

        // overrides is one shared JSONObject, so 35 replaces 34. The foreign applicationId makes
        // the check end in the failure toast.
        standIns.updates.overrides.put("versionCode", 35).put("applicationId", "com.example.other")
        val activity = start(Intent("com.zaltevo.app.CHECK_UPDATES"))
        toast("Не удалось проверить обновления. Проверьте подключение к интернету.")

        // The toast count is reset so that only a toast from the check below would be counted.
        // That check completes, then the activity finishes before the looper runs, and no toast
        // may appear.
        ShadowToast.reset()
        runBlocking { activity.updateManager.checkForUpdates(true) }
        activity.finish()
        idle()
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun updateAsksForInstallPermissionThenDownloadsOnReturnFromSettings() {
        val controller = launch()
        // With install permission refused, accepting the prompt leads to a second dialog that asks
        // for the permission.
        shadowOf(controller.get().packageManager).setCanRequestPackageInstalls(false)
        dialog("Обновление Zaltevo").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dialog("Разрешение на установку").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The Settings screen is opened for this package only.
        assertEquals("package:com.zaltevo.app", settings.dataString)

        shadowOf(controller.get().packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and then resuming the activity starts the download of 2.1.8.
        controller.pause().resume()
        dialog("Загрузка Zaltevo 2.1.8")
    }

    /**
     * Robolectric cannot read an archive's signers (its APK verifier needs JDK internals that stay
     * closed), so the package manager is given the archive as parsed without them, plus the signer
     * of the build's keystore, and the installed app is given [installed] (or that signer) as its own.
     */
    private fun signedBy(activity: MainActivity, installed: Signature?) {
        val pm = activity.packageManager
        shadowOf(pm).setCanRequestPackageInstalls(true)
        // The keystore path and password are those of the build, relative to the project root
        // where Maven runs.
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stubs/update.jks").inputStream().use { load(it, "zaltevo".toCharArray()) } }
        val signer = Signature(keys.getCertificate("update").encoded)
        // Fails at once if the build did not produce the APK.
        val archive = pm.getPackageArchiveInfo("target/stubs/Zaltevo-update.apk", 0)!!
        fun signing(by: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(by)) }
        archive.signingInfo = signing(signer)
        // The parsed info is registered under the cache path that the download writes to, so the
        // check of the downloaded file reads this info.
        shadowOf(pm).setPackageArchiveInfo(File(activity.cacheDir, "updates/Zaltevo-update.apk").path, archive)
        shadowOf(pm).getInternalMutablePackageInfo(activity.packageName).signingInfo = signing(installed ?: signer)
    }

    @Test
    fun downloadVerifiesTheApkThenStartsTheInstaller() {
        val activity = start()
        signedBy(activity, null)
        dialog("Обновление Zaltevo").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The installer intent is awaited because verification runs off the main thread.
        val installer = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK reaches the installer through a content URI of the app's updates authority, with
        // read permission granted, not as a file path.
        assertEquals("content://com.zaltevo.app.updates/updates/Zaltevo-update.apk", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun apkFromAnotherSignerIsRefusedAndDeleted() {
        val activity = start()
        // The installed app gets a signature unlike the keystore signer, so the two signers
        // differ.
        signedBy(activity, Signature("0badc0de"))
        dialog("Обновление Zaltevo").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Сбой загрузки обновления: Подпись обновления отличается")
        assertFalse(File(activity.cacheDir, "updates/Zaltevo-update.apk").exists())
    }

    @Test
    fun apkWithTheWrongHashIsRefusedAndDeleted() {
        // This replaces the advertised sha256; the APK bytes served stay the same.
        standIns.updates.overrides.put("sha256", "0".repeat(64))
        val activity = start()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        dialog("Обновление Zaltevo").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Ошибка проверки целостности APK (хэш не совпадает)")
        assertFalse(File(activity.cacheDir, "updates/Zaltevo-update.apk").exists())
    }
}
