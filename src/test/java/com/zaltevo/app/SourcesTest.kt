/*
 * Tests NativeSourceResolver against the player API that StandIns runs on loopback: load of
 * catalogue titles, its failures on an HTTP error and on a title that stays pending, and parse of
 * a hand-written providers object. It also checks that AnimeUpscaleEffect gets past its model
 * check using the app assets. Each test that loads wraps its body in StandIns().use, so the
 * servers stop and their system properties are cleared when the test ends.
 */
package com.zaltevo.app

import androidx.media3.common.MimeTypes
import androidx.media3.common.VideoFrameProcessingException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    /**
     * runBlocking makes the suspend call synchronous. Each call adds one to the server's request
     * count for that "titleId/episode" key, so later loads of the same episode within one StandIns
     * see higher counts.
     */
    private fun load(titleId: Long, episode: Int) = runBlocking { NativeSourceResolver.load(titleId, episode, "session=1") }

    @Test
    fun loadReturnsTheCatalogueSourcesInOrderAndRetriesWhilePending() = StandIns().use {
        // The server names each media file after its provider key and the 1-based index of the
        // quality, for example kodik-2 for the second kodik quality. The resolver gives these back
        // as absolute zaltevo.online URLs, in the order asserted here.
        assertEquals(
            listOf("kodik-1", "kodik-2", "aniboom-1", "aniboom-2", "sibnet-1").map { "https://zaltevo.online/api/player/media/42/1/$it.wav" },
            load(42, 1).map { it.uri.toString() },
        )
        // Each label is the provider, a middle dot, then the quality label.
        assertEquals(listOf("AniDub · 720p"), load(7, 2).map { it.label })
    }

    @Test
    fun loadFailsWithItsMessageOnAnErrorOrWhenStillPending() = StandIns().use {
        // Title 42 answers 404 for an episode outside 1..episodes, and load reports that status as
        // IllegalArgumentException.
        assertEquals("Сервер источников ответил HTTP 404", assertThrows(IllegalArgumentException::class.java) { load(42, 13) }.message)
        // Title 9 is expected to still answer pending when load stops retrying, and that is
        // reported as IllegalStateException.
        assertEquals(
            "Прямой поток пока не найден. Можно вернуться к веб-плееру или повторить загрузку.",
            assertThrows(IllegalStateException::class.java) { load(9, 1) }.message,
        )
    }

    @Test
    fun parseMapsTypesKeepsPlayerUrlsOnlyAndDropsRepeats() {
        // Provider a has priority 2: one same-site m3u8 URL and one absolute URL on another host.
        // Provider b has priority 1 and no type: an mp4 URL, plus a repeat of a's m3u8 URL under
        // "Авто".
        val json = JSONObject("""{"providers":{
            "a":{"available":true,"type":"hls","priority":2,"qualities":[{"label":"720p","url":"/api/player/a.m3u8"},{"label":"1080p","url":"https://evil.example/api/player/x"}]},
            "b":{"available":true,"priority":1,"qualities":[{"label":"480p","url":"/api/player/b.mp4"},{"label":"Авто","url":"/api/player/a.m3u8"}]}}}""")
        val sources = NativeSourceResolver.parse(json)
        // b sorts ahead of a by its lower priority. The foreign-host 1080p entry is dropped. The
        // repeated a.m3u8 URL appears once, as "a · 720p" and not as b's "Авто".
        assertEquals(listOf("b · 480p", "a · 720p"), sources.map { it.label })
        // b has no type but gets MP4, while a's "hls" type gives the M3U8 MIME type.
        assertEquals(listOf(MimeTypes.VIDEO_MP4, MimeTypes.APPLICATION_M3U8), sources.map { it.mime })
    }

    @Test
    fun upscaleEffectAcceptsTheModelFromTheAppAssets() {
        val context = RuntimeEnvironment.getApplication()
        // The model passes the effect's own check; what fails then is the GL part, absent here.
        val error = assertThrows(VideoFrameProcessingException::class.java) { AnimeUpscaleEffect("1080").toGlShaderProgram(context, false) }
        assertNotEquals("Unexpected Anime4K model", error.cause?.message)
        // This asserts only the exception type, not its cause, for the no-argument constructor
        // with true as the last argument.
        assertThrows(VideoFrameProcessingException::class.java) { AnimeUpscaleEffect().toGlShaderProgram(context, true) }
    }
}
