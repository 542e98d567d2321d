/*
 * Plays one episode in a Media3 ExoPlayer, either from the source the page passed in the intent or
 * from sources fetched through NativeSourceResolver, and reports the playback state back to the
 * page. onCreate binds the views, sets the volume, mute, speed and enhance settings from the
 * intent, builds the player once through ensurePlayer, then fills the source list through
 * showSources, which starts the first source. Player callbacks and the companion's @JvmStatic
 * handlers write the shared fields current, videoSize, effect, played and ended, and updateStatus,
 * resultData and sendEvent read them. The page's controlVideo reaches this activity through
 * NativePlaybackEvents' control, which is set in onCreate and cleared in onDestroy.
 */
package com.zaltevo.app

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.webkit.CookieManager
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * The native Media3 player that MainActivity hands a video to. It always finishes with
 * RESULT_OK and the playback state that MainActivity passes on to the page.
 */
class NativePlayerActivity : ComponentActivity() {

    /**
     * Both are read lazily from the intent through the companion readers. A missing titleId gives
     * 0 and a missing episode gives 1.
     */
    private val titleId: Long by lazy { readTitleId(this) }
    private val episode: Int by lazy { readEpisodeNumber(this) }

    /**
     * Nullable because ensurePlayer creates it on demand and onDestroy sets it back to null after
     * release. Handlers that find it null do nothing.
     */
    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var header: View
    private lateinit var footer: View
    private lateinit var loading: View
    private lateinit var message: TextView
    private lateinit var retry: View
    private lateinit var status: TextView
    private lateinit var sourceGroup: RadioGroup
    private lateinit var targetGroup: RadioGroup
    private lateinit var enhance: CompoundButton
    private lateinit var audio: SeekBar

    /**
     * Kept in the order shown in sourceGroup. Each source radio button's tag is its index into
     * this list.
     */
    private var sources: List<NativeSource> = emptyList()
    /**
     * The source now loaded in the player, or null before anything has played. The retry handler
     * uses it to choose between replaying that source and loading the whole list again.
     */
    private var current: NativeSource? = null
    private var videoSize: VideoSize? = null
    /**
     * Non-null only while the enhance switch is on. updateStatus uses its presence to keep the
     * once-a-second refresh running.
     */
    private var effect: AnimeUpscaleEffect? = null
    /**
     * Always one of TARGETS. It is read from the intent in onCreate, changed by the target radio
     * buttons and returned in the result.
     */
    private var enhanceTarget = "auto"
    /**
     * The pending source load. It is cancelled before a new one starts, so only the latest load
     * can call showSources.
     */
    private var loadJob: Job? = null
    // webFallback in the result: true until a source has become ready to play.
    private var played = false
    /**
     * Set when the player reaches STATE_ENDED and never reset, even if another source is played
     * afterwards.
     */
    private var ended = false
    /**
     * Held as a single Runnable so that removeCallbacks can cancel the pending refresh before a
     * new one is posted.
     */
    private val statusRefresh = Runnable { updateStatus() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_player)
        playerView = findViewById(R.id.native_player)
        header = findViewById(R.id.native_header)
        footer = findViewById(R.id.native_footer)
        loading = findViewById(R.id.native_loading)
        message = findViewById(R.id.native_message)
        retry = findViewById(R.id.native_retry)
        status = findViewById(R.id.native_status)
        sourceGroup = findViewById(R.id.native_sources)
        targetGroup = findViewById(R.id.native_target)
        enhance = findViewById(R.id.native_enhance)
        audio = findViewById(R.id.native_audio)

        findViewById<TextView>(R.id.native_title).text = intent.getStringExtra("title")
        findViewById<View>(R.id.native_back).setOnClickListener(ClickListener(this, 0))
        findViewById<View>(R.id.native_pip).setOnClickListener(ClickListener(this, 1))
        findViewById<View>(R.id.native_settings).setOnClickListener(ClickListener(this, 2))
        retry.setOnClickListener(ClickListener(this, 3))

        // A missing target falls back to "auto", and the matching option is checked as it is
        // added.
        enhanceTarget = intent.getStringExtra("enhanceTarget") ?: "auto"
        // Each target becomes an option tagged with its own string. "auto" gets a fixed label and
        // the others are shown with a suffix, so "1080" appears as 1080p.
        TARGETS.forEach { addOption(targetGroup, if (it == "auto") "Авто" else "${it}p", it, it == enhanceTarget) }
        enhance.isChecked = intent.getBooleanExtra("enhance", false)
        enhance.setOnCheckedChangeListener(CheckChangeListener(this, 1))
        // The volume extra is a fraction mapped onto the seek bar's 0..100 range: the default 0.8
        // gives progress 80, and onProgressChanged divides back to 0.8f.
        audio.progress = (intent.getFloatExtra("volume", 0.8f) * 100).roundToInt()
        audio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only the user's drags change the player volume, so setting the progress in code
                // does not apply the volume a second time.
                if (fromUser) player?.volume = progress / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        // The system back finishes too, also where the player is its task's root (after PiP).
        onBackPressedDispatcher.addCallback(this) { finish() }
        // The page's controlVideo calls reach onPlaybackControl through this forwarder until
        // onDestroy clears it.
        NativePlaybackEvents.INSTANCE.control = EventForwarder(this, 1)
        ensurePlayer()
        // Applied before the first media item is set, so a saved enhance setting takes effect from
        // the start of playback.
        if (enhance.isChecked) applyEffect()

        val mediaUrl = intent.getStringExtra("mediaUrl")
        // With a media URL from the page, the sources are built locally and playback starts at
        // once. Without one, they are fetched with the title and episode.
        if (mediaUrl != null) showSources(payloadSources(mediaUrl)) else loadSources()
    }

    /**
     * The page's own source first, then its other qualities, read as NativeSourceResolver reads
     * the API's providers (the page's source has the lower priority number, so it sorts first).
     */
    private fun payloadSources(mediaUrl: String): List<NativeSource> {
        // A missing or malformed qualities extra becomes an empty array, so the second provider
        // simply has no entries.
        val qualities = runCatching { JSONArray(intent.getStringExtra("qualities")) }.getOrNull() ?: JSONArray()
        fun provider(priority: Int, entries: JSONArray) = JSONObject().put("available", true).put("priority", priority)
            .put("type", intent.getStringExtra("mediaType")).put("voice", intent.getStringExtra("sourceLabel")).put("qualities", entries)
        // Two providers are built: the page's own URL at priority 0 and its other qualities at
        // priority 1. Both are marked available and carry the page's media type and source label.
        val providers = JSONObject()
            .put("Источник страницы", provider(0, JSONArray().put(JSONObject().put("url", mediaUrl))))
            .put("Качество страницы", provider(1, qualities))
        return NativeSourceResolver.parse(JSONObject().put("providers", providers))
    }

    private fun loadSources() {
        // Cancels any earlier load so that a slower, older response cannot replace the sources of
        // this one.
        loadJob?.cancel()
        showError(null)
        loading.visibility = View.VISIBLE
        // The WebView's cookie for the resolver's origin is sent with the request. Any failure
        // while reading it gives null instead.
        val cookie = runCatching { CookieManager.getInstance().getCookie(NativeSourceResolver.ORIGIN) }.getOrNull()
        loadJob = lifecycleScope.launch {
            try {
                showSources(NativeSourceResolver.load(titleId, episode, cookie))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure hides the spinner and shows the message with the retry button.
                // A null exception message is replaced by a fixed text.
                loading.visibility = View.GONE
                showError(e.message ?: "Не удалось загрузить источники")
            }
        }
    }

    private fun showSources(list: List<NativeSource>) {
        sources = list
        // The group is cleared first so that loading again after a retry does not duplicate the
        // options.
        sourceGroup.removeAllViews()
        list.forEachIndexed { index, source -> addOption(sourceGroup, source.label, index, index == 0) }
        // Only the first source starts, at the intent's positionMs or 0 if absent. The other
        // sources wait in the group, and onSettingsOptionToggled reads their index tags back.
        play(list.first(), intent.getLongExtra("positionMs", 0))
    }

    private fun addOption(group: RadioGroup, label: String, tag: Any, checked: Boolean) {
        group.addView(RadioButton(this).apply {
            // RadioGroup keeps a checked option apart from the others only once it has an id.
            id = View.generateViewId()
            text = label
            this.tag = tag
            setTextColor(getColor(R.color.zaltevo_text_primary))
            isChecked = checked
            setOnCheckedChangeListener(CheckChangeListener(this@NativePlayerActivity, 0))
        })
    }

    private fun play(source: NativeSource, positionMs: Long) {
        // current is set before the player starts, so the status line and retry use the new source
        // even if it fails to play.
        current = source
        showError(null)
        val item = MediaItem.Builder().setUri(source.uri).setMimeType(source.mime).build()
        ensurePlayer().apply {
            // Replaces any previous item and starts it at positionMs instead of 0. Switching
            // sources relies on this to keep the position.
            setMediaItem(item, positionMs)
            prepare()
            playWhenReady = true
        }
        updateStatus()
    }

    /**
     * Builds the player only on the first call and returns the same instance afterwards. The
     * initial volume comes from the seek bar, which onCreate has already set, while mute and speed
     * come from the intent.
     */
    private fun ensurePlayer(): ExoPlayer = player ?: ExoPlayer.Builder(this).build().also { exo ->
        player = exo
        playerView.player = exo
        exo.volume = audio.progress / 100f
        if (intent.getBooleanExtra("muted", false)) exo.mute()
        exo.setPlaybackSpeed(intent.getFloatExtra("speed", 1f))
        exo.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // The size, state and first-frame callbacks are handed to the UI thread through
                // runOnUiThread before they update views.
                runOnUiThread(DispatchTask(this@NativePlayerActivity, 4, videoSize))
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                runOnUiThread(DispatchTask(this@NativePlayerActivity, 5, playbackState))
            }

            override fun onRenderedFirstFrame() {
                runOnUiThread(LifecycleTask(1, this@NativePlayerActivity))
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Every play/pause change, whether it comes from the page or from the user, is
                // reported to the page straight away.
                sendEvent()
            }

            override fun onPlayerError(error: PlaybackException) {
                // A playback error hides the spinner and shows the error message together with the
                // retry button.
                loading.visibility = View.GONE
                showError("Не удалось воспроизвести видео: ${error.message}")
            }
        })
    }

    private fun applyEffect() {
        // Rebuilt from the switch and the current target on each call. When the switch is off, the
        // empty list removes any earlier effect from the player.
        effect = if (enhance.isChecked) AnimeUpscaleEffect(enhanceTarget) else null
        ensurePlayer().setVideoEffects(listOfNotNull(effect))
        updateStatus()
    }

    private fun updateStatus() {
        status.removeCallbacks(statusRefresh)
        // A size with width 0 is left out, so before the first frame the line shows only the
        // source label and any upscale part.
        val size = videoSize?.takeIf { it.width > 0 }?.let { "${it.width}×${it.height}" }
        val upscale = effect?.let { "Anime4K ${it.outputWidth}×${it.outputHeight} · ${it.frames} кадров" }
        // Null parts are dropped. For example, source label X with a 1920×1080 video and no effect
        // reads "X · 1920×1080".
        status.text = listOfNotNull(current?.label, size, upscale).joinToString(" · ")
        // While enhancing, the effect's frame count is read again every second.
        if (effect != null) status.postDelayed(statusRefresh, 1000)
    }

    private fun showError(text: String?) {
        message.text = text
        // Null hides the message, and the retry button always follows the message's visibility.
        message.visibility = if (text == null) View.GONE else View.VISIBLE
        retry.visibility = message.visibility
    }

    /**
     * Built from the live player each time it is called. Without a player, position and duration
     * are 0, and an unknown duration (C.TIME_UNSET) is also sent as 0. volume is the seek bar's
     * progress divided by 100.
     */
    private fun resultData(): Intent = Intent()
        .putExtra("watchIdentity", intent.getStringExtra("watchIdentity"))
        .putExtra("positionMs", player?.currentPosition ?: 0L)
        .putExtra("durationMs", player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L)
        .putExtra("ended", ended)
        .putExtra("webFallback", !played)
        .putExtra("enhance", enhance.isChecked)
        .putExtra("enhanceTarget", enhanceTarget)
        .putExtra("volume", audio.progress / 100f)

    private fun sendEvent() {
        // Sends the same state that finish returns, shaped by MainActivity.nativeResultPayload and
        // keyed by the page's watch identity.
        NativePlaybackEvents.INSTANCE.send(intent.getStringExtra("watchIdentity"), MainActivity.nativeResultPayload(resultData()))
    }

    // Every way out (native_back, the system back, PiP's close) hands the state to MainActivity.
    override fun finish() {
        // The result has to be set before super.finish for it to reach the caller.
        setResult(RESULT_OK, resultData())
        super.finish()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        header.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        // The footer is only hidden when PiP starts. After PiP it stays hidden until settings is
        // tapped again, while the header comes back.
        if (isInPictureInPictureMode) footer.visibility = View.GONE
    }

    override fun onDestroy() {
        // Cleared so the page's controls stop reaching this activity once it is destroyed.
        NativePlaybackEvents.INSTANCE.control = null
        // The pending status refresh is removed so it cannot run after the activity is gone.
        status.removeCallbacks(statusRefresh)
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        /**
         * Offered in this order, so option index 3 of the target group is "2160".
         */
        private val TARGETS = listOf("auto", "1080", "1440", "2160")

        @JvmStatic
        fun readTitleId(activity: NativePlayerActivity): Long = activity.intent.getLongExtra("titleId", 0)

        @JvmStatic
        fun readEpisodeNumber(activity: NativePlayerActivity): Int = activity.intent.getIntExtra("episode", 1)

        @JvmStatic
        fun onBackClick(activity: NativePlayerActivity, view: View?) {
            activity.finish()
        }

        @JvmStatic
        fun onPipClick(activity: NativePlayerActivity, view: View?) {
            runCatching {
                // Asks for a fixed 16:9 window. Any exception thrown by the request is swallowed
                // by runCatching, leaving the player as it was.
                activity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
            }
        }

        @JvmStatic
        fun onSettingsClick(activity: NativePlayerActivity, view: View?) {
            // Each tap flips the footer between shown and hidden.
            activity.footer.visibility = if (activity.footer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        @JvmStatic
        fun onRetryClick(activity: NativePlayerActivity, view: View?) = with(activity) {
            val source = current
            // With a known source, that same source restarts at the current position. Without one,
            // the whole list is loaded again.
            if (source == null) loadSources() else play(source, player?.currentPosition ?: 0)
        }

        // A source switches at the current position; a target rebuilds the effect. The option
        // that RadioGroup unchecks reports false and is ignored.
        @JvmStatic
        fun onSettingsOptionToggled(activity: NativePlayerActivity, button: CompoundButton, checked: Boolean) {
            if (!checked) return
            with(activity) {
                // The button's parent tells which group it belongs to. A source tag is an Int
                // index into sources, and a target tag is a target string.
                when (button.parent) {
                    // Checking the source that is already playing does nothing, because it equals
                    // current.
                    sourceGroup -> sources.getOrNull(button.tag as Int)?.takeIf { it != current }
                        ?.let { play(it, player?.currentPosition ?: 0) }
                    targetGroup -> {
                        enhanceTarget = button.tag as String
                        // A new target only rebuilds the effect while enhancing. Otherwise it is
                        // just stored for the result and for the next time the switch is turned
                        // on.
                        if (enhance.isChecked) applyEffect()
                    }
                }
            }
        }

        @JvmStatic
        fun onEnhanceToggled(activity: NativePlayerActivity, button: CompoundButton, checked: Boolean) {
            // applyEffect reads the switch itself, so the checked argument is not needed.
            activity.applyEffect()
        }

        // The page's controlVideo: "play", "pause" and "seek" to the given seconds.
        @JvmStatic
        fun onPlaybackControl(activity: NativePlayerActivity, name: String, amount: Double): Unit? {
            // Returns null when there is no player and Unit otherwise, including for names it does
            // not handle.
            val player = activity.player ?: return null
            when (name) {
                "play" -> player.play()
                "pause" -> player.pause()
                "seek" -> player.seekTo((amount * 1000).toLong().coerceAtLeast(0))
            }
            return Unit
        }

        @JvmStatic
        fun applyPlayerUpdate(activity: NativePlayerActivity, videoSize: VideoSize) {
            activity.videoSize = videoSize
            activity.updateStatus()
        }

        @JvmStatic
        fun applyPlayerState(activity: NativePlayerActivity, state: Int) = with(activity) {
            // The spinner shows only while buffering; every other state hides it.
            loading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            // Set on the first STATE_READY and never cleared, so after that the result no longer
            // asks for the web player.
            if (state == Player.STATE_READY) played = true
            if (state == Player.STATE_ENDED) {
                ended = true
                // The end is reported to the page at once, with ended already true in the payload.
                sendEvent()
            }
        }

        @JvmStatic
        fun onPlayerReady(activity: NativePlayerActivity) {
            // The first rendered frame hides the spinner whatever the playback state is.
            activity.loading.visibility = View.GONE
        }
    }
}
