/*
 * Fetches a JSON list of direct stream sources for one title episode from the player API on the IO
 * dispatcher, and polls up to five times while the backend reports pending, pausing one second
 * between tries. Each response is read in bounded chunks and passed to parse. parse walks the
 * available providers and their quality entries, keeps only URLs that mediaUri accepts, picks a
 * MIME type, removes duplicates and sorts the result. mediaUri resolves site-relative paths
 * against ORIGIN.
 */
package com.zaltevo.app

import android.net.Uri
import androidx.media3.common.MimeTypes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object NativeSourceResolver {
    const val ORIGIN = "https://zaltevo.online"
    const val USER_AGENT = "ZaltevoAndroid/2.1.7 Media3"

    /**
     * Запрашивает у API плеера прямые источники для Media3.
     * Cookie передаётся только в заголовке запроса и не пишется в лог.
     */
    suspend fun load(titleId: Long, episode: Int, cookie: String?): List<NativeSource> = withContext(Dispatchers.IO) {
        // Both bounds are checked before any network call because the values go straight into the
        // query string; a bad value throws IllegalArgumentException.
        require(titleId in 1..99_999_999L)
        require(episode in 1..10_000)
        val url = URL("$ORIGIN/api/player/$titleId/sources?episode=$episode&locale=ru&audioType=dub")
        // Повторный запрос делается, только если backend ответил pending.
        repeat(5) {
            currentCoroutineContext().ensureActive()
            val json = (url.openConnection() as HttpURLConnection).run {
                connectTimeout = 8_000
                readTimeout = 12_000
                // Redirects are not followed, so a 3xx comes back as a non-200 code and fails the
                // load.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Referer", "$ORIGIN/")
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
                try {
                    // Reading responseCode sends the request. Any non-200 throws at once, and
                    // nothing is retried.
                    if (responseCode != 200) throw IllegalArgumentException("Сервер источников ответил HTTP $responseCode")
                    // Ограниченное чтение JSON: ответ больше 4 МБ отклоняется,
                    // отмена проверяется перед каждым прочитанным куском.
                    inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                        val buffer = StringBuilder()
                        val chunk = CharArray(8192)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = reader.read(chunk)
                            if (read < 0) break
                            buffer.append(chunk, 0, read)
                            // The limit counts chars, not bytes, and is checked after each append,
                            // so up to one extra 8192-char chunk can be buffered before the load
                            // is rejected.
                            if (buffer.length > 4_194_304) {
                                throw IllegalArgumentException("Слишком большой ответ источников")
                            }
                        }
                        JSONObject(buffer.toString())
                    }
                } finally { disconnect() }
            }
            val sources = parse(json)
            if (sources.isNotEmpty()) return@withContext sources
            // A retry happens only when no usable source came back and pending is true. For
            // example, empty providers with pending false fail on the first attempt.
            if (!json.optBoolean("pending") || it == 4) throw IllegalStateException("Прямой поток пока не найден. Можно вернуться к веб-плееру или повторить загрузку.")
            delay(1_000)
        }
        error("Не удалось получить источник")
    }

    /**
     * Any parse exception becomes null through runCatching.
     */
    fun mediaUri(value: String): Uri? = runCatching {
        val parsed = if (value.startsWith("/")) ORIGIN + value else value
        val uri = Uri.parse(parsed)
        // A port of -1 means no explicit port, so even an explicit 443 is rejected, as is any user
        // info.
        val safeHost = uri.scheme == "https" && uri.host == "zaltevo.online" && uri.port == -1 && uri.userInfo == null
        if (safeHost && uri.path?.startsWith("/api/player/") == true) uri else null
    }.getOrNull()

    fun parse(json: JSONObject): List<NativeSource> {
        val providers = json.optJSONObject("providers") ?: return emptyList()
        val out = mutableListOf<NativeSource>()
        providers.keys().forEach { key ->
            val provider = providers.optJSONObject(key) ?: return@forEach
            if (!provider.optBoolean("available")) return@forEach
            val descriptor = provider.optJSONObject("descriptor")
            val translation = provider.optJSONObject("translation")
            // The label comes from the translation label, then the provider voice, then the
            // descriptor label, and finally the provider key.
            val voiceLabel = translation?.optString("label")?.takeIf(String::isNotBlank)
                ?: provider.optString("voice").takeIf(String::isNotBlank)
                ?: descriptor?.optString("label")?.takeIf(String::isNotBlank) ?: key
            val qualities = provider.optJSONArray("qualities") ?: return@forEach
            for (i in 0 until qualities.length()) {
                val quality = qualities.optJSONObject(i) ?: continue
                val uri = mediaUri(quality.optString("url")) ?: continue
                val label = quality.optString("label", "Авто")
                val path = Uri.decode(uri.toString())
                // The explicit type is checked before the decoded path suffix, and the descriptor
                // kind is used when type is blank.
                val type = provider.optString("type").ifBlank { descriptor?.optString("kind").orEmpty() }
                val mime = when {
                    type == "hls" || path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
                    type == "mp4" || path.endsWith(".mp4") -> MimeTypes.VIDEO_MP4
                    else -> null
                }
                // Height is the first digit run in the label: "1080p" gives 1080, and "Авто" gives
                // 0. Priority defaults to 100.
                out += NativeSource(key, "$voiceLabel · $label", uri, mime, provider.optInt("priority", 100), Regex("\\d+").find(label)?.value?.toIntOrNull() ?: 0)
            }
        }
        // The first occurrence of each URI in provider iteration order is kept.
        val unique = out.distinctBy { it.uri.toString() }
        // Sources with a lower priority come first, and taller heights come first within the same
        // priority. At most 24 are returned.
        return unique.sortedWith(compareBy<NativeSource> { it.priority }.thenByDescending { it.height }).take(24)
    }
}
