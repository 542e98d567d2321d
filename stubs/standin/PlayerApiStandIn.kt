/*
 * Stand-in for the player API at https://zaltevo.online that NativeSourceResolver.load calls.
 * GET /api/player/{titleId}/sources?episode=N answers from stubs/catalogue.json in the shape that
 * NativeSourceResolver.parse reads; a title with "pendingRequests" answers {"pending": true} that
 * many times first; a title or episode that the catalogue lacks answers 404. The media URLs that
 * it lists (/api/player/media/...) are served too, as short silent WAV files made on request.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

class PlayerApiStandIn(catalogue: File) {
    private val titles = JSONObject(catalogue.readText()).getJSONObject("titles")
    /** Source requests answered, by "titleId/episode". */
    val requests = ConcurrentHashMap<String, Int>()
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/api/player/") { exchange ->
            exchange.use { handle(it) }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/api/player/").split("/")
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        when {
            parts.size == 2 && parts[1] == "sources" -> sources(exchange, parts[0], query["episode"]?.toIntOrNull())
            parts.size == 4 && parts[0] == "media" && parts[3].endsWith(".wav") && episodeOf(parts[1], parts[2].toIntOrNull()) != null ->
                reply(exchange, 200, "audio/wav", silentWav(20))
            else -> reply(exchange, 404, "application/json", """{"error":"not found"}""".toByteArray())
        }
    }

    private fun episodeOf(titleId: String, episode: Int?): JSONObject? =
        titles.optJSONObject(titleId)?.takeIf { episode != null && episode in 1..it.optInt("episodes") }

    private fun sources(exchange: HttpExchange, titleId: String, episode: Int?) {
        val count = requests.merge("$titleId/$episode", 1, Int::plus)!!
        val title = episodeOf(titleId, episode)
            ?: return reply(exchange, 404, "application/json", """{"error":"episode not found"}""".toByteArray())
        val answer = JSONObject().put("titleId", titleId.toLong()).put("episode", episode)
        if (count <= title.optInt("pendingRequests")) {
            answer.put("pending", true).put("providers", JSONObject())
        } else {
            val providers = JSONObject()
            val listed = title.getJSONObject("providers")
            listed.keys().forEach { key ->
                val provider = JSONObject(listed.getJSONObject(key).toString())
                val labels = provider.getJSONArray("qualities")
                val qualities = JSONArray()
                for (i in 0 until labels.length()) {
                    val label = labels.getString(i)
                    qualities.put(JSONObject().put("label", label).put("url", "/api/player/media/$titleId/$episode/$key-${i + 1}.wav"))
                }
                providers.put(key, provider.put("qualities", qualities))
            }
            answer.put("pending", false).put("providers", providers)
        }
        reply(exchange, 200, "application/json", answer.toString().toByteArray())
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** 16-bit mono PCM at 8 kHz, all zero samples, behind a RIFF/WAVE header. */
    private fun silentWav(seconds: Int): ByteArray {
        val data = 8000 * 2 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
            .array()
    }
}
