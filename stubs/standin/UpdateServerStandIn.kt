/*
 * Stand-in for the update server at https://app-updates.example that UpdateManager calls.
 * /downloads/android/version.json describes the APK that the build made (build/android.sh:
 * com.zaltevo.app at a higher versionCode, signed with the build's key): its versionCode and
 * versionName are read from the file with aapt, its size and sha256 computed from it; the APK is
 * served at the apkUrl. A test may set fields of version.json through `overrides`.
 */
package standin

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateServerStandIn(private val apk: File) {
    val overrides = JSONObject()
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/downloads/android/") { exchange ->
            exchange.use {
                val name = it.requestURI.path.removePrefix("/downloads/android/")
                val body = when (name) {
                    "version.json" -> versionJson().toString().toByteArray()
                    apk.name -> apk.readBytes()
                    else -> null
                }
                it.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { bytes -> it.responseBody.write(bytes) }
            }
        }
        server.start()
    }

    /** What the APK file itself says; read once. */
    private val described: JSONObject by lazy {
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
        val bytes = apk.readBytes()
        JSONObject()
            .put("versionCode", Regex("versionCode='(\\d+)'").find(badging)!!.groupValues[1].toInt())
            .put("versionName", Regex("versionName='([^']*)'").find(badging)!!.groupValues[1])
            .put("applicationId", Regex("package: name='([^']*)'").find(badging)!!.groupValues[1])
            .put("apkUrl", "https://app-updates.example/downloads/android/${apk.name}")
            .put("size", bytes.size.toLong())
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            .put("changelog", "Стенд обновлений: сборка ${apk.name}")
    }

    fun versionJson(): JSONObject = JSONObject(described.toString()).also { info ->
        overrides.keys().forEach { info.put(it, overrides.get(it)) }
    }
}
