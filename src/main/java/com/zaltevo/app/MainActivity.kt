/*
 * Hosts the site in a full-screen WebView and adds native features around it: a JavaScript bridge
 * exposed only on the app's own HTTPS origins, fullscreen video with picture-in-picture controls,
 * a wake lock during playback, pull-to-refresh, an offline error screen and a handoff to a
 * separate native player activity. WebViewClient and WebChromeClient callbacks write shared flags
 * (customView, isVideoPlaying, isPipPlaying, bridgeAttached), and updatePipParams,
 * applySystemInsets and the back handler read them. Pages report back through the bridge and
 * through play/pause listeners injected after each page finishes. Picture-in-picture buttons
 * return as package-scoped broadcasts handled by pipReceiver. onCreate must build the layout
 * before restoring WebView state and configuring it, because setupWebView loads the start URL only
 * when nothing was restored; the companion functions take the activity explicitly and handle
 * results, insets and the retry button.
 */
package com.zaltevo.app

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The view tree is built in code instead of inflated, so every view field below stays unassigned
 * until initLayout runs in onCreate.
 */
class MainActivity : ComponentActivity() {

    private lateinit var rootContainer: FrameLayout
    /**
     * Not private, so code holding the activity can reach it; onResume, openNativePlayer and the
     * companion functions test isInitialized before using it.
     */
    lateinit var webView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var errorLayout: LinearLayout

    /**
     * Holds at most one pending chooser request. onShowFileChooser answers an older request with
     * null before replacing it, and onDestroy answers any request still waiting.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null only while a fullscreen element from onShowCustomView is attached to rootContainer;
     * the back handler, inset padding, pull-to-refresh check and PiP source rectangle all test it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Saved when fullscreen video starts and written back to requestedOrientation when it ends.
     */
    private var originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    
    // Video Playback States for PIP
    private var isVideoPlaying = false
    /**
     * Chooses the play or pause icon in the PiP actions. isVideoPlaying is a separate flag that
     * controls PiP auto-enter and entry on leaving the app.
     */
    private var isPipPlaying = true
    /**
     * Created on first use in acquireWakeLock and reused afterwards.
     */
    private var wakeLock: android.os.PowerManager.WakeLock? = null
    
    lateinit var updateManager: UpdateManager

    /**
     * Launchers must be registered before the activity is started, so both are created as property
     * initializers; the cast gives the callback the result type each contract produces.
     */
    @Suppress("UNCHECKED_CAST")
    private val filePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents(), MainActivityCallback(this, 1) as ActivityResultCallback<List<Uri>>)

    /**
     * Launched with the intent that openNativePlayer builds; its result arrives as an
     * ActivityResult.
     */
    @Suppress("UNCHECKED_CAST")
    private val nativePlayerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityCallback(this, 0) as ActivityResultCallback<ActivityResult>)

    /**
     * Set just before the native player is launched and cleared in onNativePlayerResult, so a
     * second open request in between is ignored.
     */
    private var nativePlaybackOpen = false

    /**
     * Builds a JavaScript boolean expression that is true only when the page is on one of the two
     * site origins, at the identity's path and on the same episode; a missing episode parameter
     * counts as '1' on both sides. Example: the identity "/anime/42/watch?episode=3" yields the
     * path "/anime/42/watch" and the episode "3".
     */
    private fun nativeWatchCondition(identity: String): String {
        val uri = Uri.parse(identity)
        // JSONObject.quote turns each value into a quoted, escaped JavaScript string literal, so
        // quotes in the path cannot end the expression early.
        val expectedPath = JSONObject.quote(uri.path ?: "")
        val expectedEpisode = JSONObject.quote(uri.getQueryParameter("episode") ?: "1")
        return "(['https://videosite.example','https://www.videosite.example'].includes(location.origin)" +
            "&&location.pathname===$expectedPath" +
            "&&(new URLSearchParams(location.search).get('episode')||'1')===$expectedEpisode)"
    }

    /**
     * Each check below returns without launching anything. The request must come from an https
     * page on one of the two site hosts, carry a numeric title id and a valid episode, and the
     * page path must name that same title.
     */
    fun openNativePlayer(
        titleId: String?,
        episode: Int,
        title: String?,
        currentTime: Double,
        payload: JSONObject? = null
    ) {
        // Rejects a second request while the player is open, and any request before the WebView
        // exists.
        if (nativePlaybackOpen || !::webView.isInitialized) return
        // webView.url may be null, and parsing may fail; either case stops here.
        val current = runCatching { Uri.parse(webView.url) }.getOrNull() ?: return
        if (current.scheme != "https" || current.host !in listOf("videosite.example", "www.videosite.example")) return
        // Accepts only ids from 1 to 99999999, so "abc", "0" or an empty id aborts the request.
        val safeId = titleId?.toLongOrNull()?.takeIf { it in 1..99999999L } ?: return
        val safeEpisode = episode.takeIf { it in 1..10000 } ?: return
        // An exact path match ties the id to the open page. Example: titleId "42" is accepted only
        // on "/anime/42/watch", not on "/anime/43/watch".
        if (current.path != "/anime/$safeId/watch") return
        // Converts seconds to milliseconds: 12.5 becomes 12500. NaN or infinite values become 0,
        // and negative values are raised to 0.
        val positionMs = if (currentTime.isFinite()) (currentTime * 1000).toLong().coerceAtLeast(0) else 0L
        // The class is named as a string. The title is cut to 180 characters, and watchIdentity
        // records the current path plus its raw query so the result can be matched to this page
        // later.
        val intent = Intent().setClassName(this, "com.zaltevo.app.NativePlayerActivity")
            .putExtra("titleId", safeId)
            .putExtra("episode", safeEpisode)
            .putExtra("title", title?.take(180) ?: "ZalteVo")
            .putExtra("positionMs", positionMs)
            .putExtra("watchIdentity", current.path + (current.encodedQuery?.let { "?$it" } ?: ""))
        // Without a payload the player gets only the ids and position. With one, a null from
        // NativeSourceResolver.mediaUri aborts the whole launch even though nativePlaybackOpen has
        // not yet been set.
        if (payload != null) {
            val media = NativeSourceResolver.mediaUri(payload.optString("url")) ?: return
            // Untrusted page values are bounded here. enhanceTarget outside auto/1080/1440/2160
            // becomes "auto", volume is clamped to 0..1 (default 0.8) and speed to 0.5..2 (default
            // 1.0), so a speed of 3 arrives as 2.
            intent.putExtra("mediaUrl", media.toString())
                .putExtra("mediaType", payload.optString("type"))
                .putExtra("sourceLabel", payload.optString("sourceLabel").take(160))
                .putExtra("qualities", payload.optJSONArray("qualities")?.toString())
                .putExtra("enhance", payload.optBoolean("enhance"))
                .putExtra("enhanceTarget", payload.optString("enhanceTarget", "auto").takeIf { it in listOf("auto", "1080", "1440", "2160") } ?: "auto")
                .putExtra("volume", payload.optDouble("volume", 0.8).toFloat().coerceIn(0f, 1f))
                .putExtra("muted", payload.optBoolean("muted"))
                .putExtra("speed", payload.optDouble("speed", 1.0).toFloat().coerceIn(0.5f, 2f))
        }
        // Set before the asynchronous pause script, so a repeat call during the wait is rejected
        // by the first check.
        nativePlaybackOpen = true
        // Pauses every video element on the page first. The player starts only in the callback,
        // after that script has run.
        webView.evaluateJavascript("document.querySelectorAll('video').forEach(v=>v.pause());true") {
            // The callback can arrive after the activity began finishing, and launching then would
            // be pointless.
            if (isFinishing || isDestroyed) return@evaluateJavascript
            // Suspends the WebView while the native player runs; onResume calls webView.onResume
            // when the activity returns.
            webView.onPause()
            nativePlayerLauncher.launch(intent)
        }
    }

    // BroadcastReceiver to process custom remote actions from Picture-in-Picture
    private val pipReceiver = object : BroadcastReceiver() {
        // Each custom PiP action maps to one page command; a null intent or any other action is
        // ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.zaltevo.app.PIP_ACTION_REWIND" -> seekRelative(-10)
                "com.zaltevo.app.PIP_ACTION_FORWARD" -> seekRelative(10)
                "com.zaltevo.app.PIP_ACTION_PLAY_PAUSE" -> togglePlayPause()
            }
        }
    }

    /**
     * Looks for the first video element and clamps the new time to [0, duration]; a NaN duration
     * falls back to Infinity through ||. Example: at 5 s, a delta of -10 gives max(0, -5) = 0.
     * Without a video element it sends an ArrowLeft or ArrowRight keydown for the page's own
     * player to handle.
     */
    private fun seekRelative(deltaSeconds: Int) {
        val js = """
        (function() {
            var v = document.querySelector('video');
            if (v) {
                v.currentTime = Math.max(0, Math.min(v.duration || Infinity, v.currentTime + ($deltaSeconds)));
                return;
            }
            var key = ${if (deltaSeconds < 0) "'ArrowLeft'" else "'ArrowRight'"};
            var code = ${if (deltaSeconds < 0) 37 else 39};
            document.dispatchEvent(new KeyboardEvent('keydown', { key: key, code: key, keyCode: code, bubbles: true }));
        })();
        """.trimIndent()
        // No result is needed, so no callback is passed.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Serves as the start page for the first load and is then overwritten with each started URL;
     * setupWebView uses it to decide the first bridge state.
     */
    private var currentUrl = "https://videosite.example/"
    /**
     * True when onCreate restored a saved WebView history, which stops setupWebView from loading
     * currentUrl over it.
     */
    private var restoredWebView = false

    /**
     * Created lazily on the first attach, after initLayout has assigned webView.
     */
    private val nativeBridge by lazy { ZaltevoNativeBridge(this, webView) }
    /**
     * Mirrors whether the ZaltevoNative interface is currently registered, so applyBridgeFor
     * changes it only when needed.
     */
    private var bridgeAttached = false

    private fun isAppOrigin(uri: Uri): Boolean {
        val host = uri.host?.lowercase().orEmpty()
        return uri.scheme == "https" &&
            (host == "videosite.example" || host == "www.videosite.example" || host.endsWith(".videosite.example"))
    }

    // Attaches the native bridge only for the app's own pages; returns true when the state changed.
    private fun applyBridgeFor(uri: Uri): Boolean {
        // Returns false without touching the WebView when the wanted state already holds.
        val allowed = isAppOrigin(uri)
        if (allowed == bridgeAttached) return false
        if (allowed) {
            // An added interface is visible to JavaScript only after the next page load, so
            // onPageStarted reloads whenever this function reports a change.
            webView.addJavascriptInterface(nativeBridge, "ZaltevoNative")
        } else {
            webView.removeJavascriptInterface("ZaltevoNative")
        }
        bridgeAttached = allowed
        return true
    }

    /**
     * Order matters: initLayout creates webView, saved state is restored into it, and only then
     * does setupWebView decide whether to load the start page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Installs this activity's forwarder for native playback events; onDestroy sets it back to
        // null.
        NativePlaybackEvents.INSTANCE.receiver = EventForwarder(this, 0)
        setupEdgeToEdge()
        applyHighRefreshRate()
        updateManager = UpdateManager(this)
        
        initLayout()
        // restoreState returns null when it cannot restore, so only a non-null result counts as
        // restored and suppresses the initial load.
        restoredWebView = savedInstanceState?.getBundle("webViewState")?.let { webView.restoreState(it) != null } == true

        setupWebView()
        setupBackNavigation()

        // Receives the three broadcasts built in buildPipActions.
        val filter = IntentFilter().apply {
            addAction("com.zaltevo.app.PIP_ACTION_REWIND")
            addAction("com.zaltevo.app.PIP_ACTION_FORWARD")
            addAction("com.zaltevo.app.PIP_ACTION_PLAY_PAUSE")
        }
        // Android 13 and later require an export flag for receivers registered at runtime. The PiP
        // intents are addressed with setPackage to this app, so the receiver is not exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pipReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pipReceiver, filter)
        }

        // Handled only on a fresh start. After recreation the restored WebView already shows the
        // page, and handling the old intent again would reload it.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }

        // Check for updates silently in coroutine, unless this launch has just started a manual
        // check, which the silent one would otherwise turn away as already running.
        if (savedInstanceState != null || intent?.action != "com.zaltevo.app.CHECK_UPDATES") {
            // Runs in lifecycleScope, so the check is cancelled if the activity is destroyed.
            lifecycleScope.launch {
                updateManager.checkForUpdates(false)
            }
        }
    }

    /**
     * setIntent makes later reads of intent, such as the update check in onCreate after
     * recreation, see this new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * The WebView's back/forward history is stored under "webViewState", which onCreate reads
     * back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Persist WebView state when the OS recreates the task in the background.
        val state = Bundle()
        webView.saveState(state)
        outState.putBundle("webViewState", state)
        super.onSaveInstanceState(outState)
    }

    /**
     * Only two actions are acted on; anything else, a null intent or a VIEW link outside the site
     * is ignored.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        
        if (intent.action == "com.zaltevo.app.CHECK_UPDATES") {
            lifecycleScope.launch {
                updateManager.checkForUpdates(true)
            }
        } else if (intent.action == Intent.ACTION_VIEW) {
            val data = intent.dataString
            if (data != null) {
                val uri = Uri.parse(data)
                // Unlike isAppOrigin, this accepts only the two exact hosts and no subdomains.
                if (uri.scheme == "https" && uri.host?.lowercase() in listOf("videosite.example", "www.videosite.example")) {
                    webView.loadUrl(data)
                }
            }
        }
    }

    /**
     * Content is drawn behind transparent status and navigation bars; applySystemInsets then pads
     * rootContainer so the page is not hidden. false selects light bar icons for the dark
     * background.
     */
    private fun setupEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }

    /**
     * The last refresh rate and mode id written to the window, so repeat calls with the same
     * values skip the window update.
     */
    private var selectedRefreshRate = 0f
    private var selectedModeId = 0

    /**
     * Battery saver or PiP clears the preference (0). Otherwise it takes the fastest mode with the
     * current resolution. Example: with 1080x2400 at 60 and 120 Hz plus 1440x3200 at 120 Hz, and
     * 1080x2400 current, it picks the 1080x2400 120 Hz mode. A best rate of 60 or less also clears
     * it.
     */
    private fun applyHighRefreshRate() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        if (powerManager.isPowerSaveMode || isInPictureInPictureMode) {
            setPreferredRefreshRate(0f)
            return
        }

        // Activity.display exists from API 30; older versions use the deprecated default display.
        // A null display leaves the window unchanged.
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        } ?: return

        val currentMode = display.mode
        val bestMode = display.supportedModes
            .filter {
                // With no current mode, every supported mode is a candidate.
                currentMode == null ||
                    (it.physicalWidth == currentMode.physicalWidth && it.physicalHeight == currentMode.physicalHeight)
            }
            .maxByOrNull { it.refreshRate }

        if (bestMode != null && bestMode.refreshRate > 60f) {
            setPreferredRefreshRate(bestMode.refreshRate, bestMode.modeId)
        } else {
            setPreferredRefreshRate(0f)
        }
    }

    /**
     * Both fields are written together; 0f and mode 0 leave the choice to the system.
     */
    private fun setPreferredRefreshRate(refreshRate: Float, modeId: Int = 0) {
        if (selectedRefreshRate == refreshRate && selectedModeId == modeId) return
        selectedRefreshRate = refreshRate
        selectedModeId = modeId
        val params = window.attributes
        // A modeId of 0 clears the preferred mode id.
        params.preferredDisplayModeId = modeId
        params.preferredRefreshRate = refreshRate
        window.attributes = params
    }

    /**
     * A cleared or 60 Hz state is retried on each ACTION_DOWN, so leaving battery saver takes
     * effect at the next touch. Other events and an already raised rate cost nothing here.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Re-apply the high refresh rate on the first touch while it is not raised.
        if (selectedRefreshRate <= 60f && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            applyHighRefreshRate()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * A display or configuration change can alter the available modes and the insets, so both are
     * recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyHighRefreshRate()
        rootContainer.requestApplyInsets()
    }

    /**
     * Builds rootContainer, which holds swipeRefreshLayout wrapping webView, then progressBar and
     * errorLayout. The FrameLayout stacks children in the order added, so the error screen draws
     * above everything else.
     */
    private fun initLayout() {
        rootContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor("#0A0A0C"))
            // On API 35 and later a helper adjusts the root view, and any exception from it is
            // swallowed by runCatching.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                runCatching { Api35Helper.applyRootInsetsFix(this) }
            }
        }

        swipeRefreshLayout = SwipeRefreshLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setProgressBackgroundColorSchemeColor(Color.parseColor("#141418"))
            setColorSchemeColors(Color.parseColor("#FF5277"), Color.parseColor("#A855F7"))
            setOnRefreshListener(ListenerBinding(this, this@MainActivity))
            // Returning true tells SwipeRefreshLayout that its child can still scroll up, so the
            // pull gesture does not start. That is the case in fullscreen video and whenever the
            // page is not at its top.
            setOnChildScrollUpCallback { _, _ ->
                // Disable pull-to-refresh if custom fullscreen video is running or WebView scrolled
                customView != null || webView.canScrollVertically(-1) || webView.scrollY > 0
            }
        }

        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor("#0A0A0C"))
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                runCatching { Api35Helper.applyWebInsetsFix(this) }
            }
        }
        swipeRefreshLayout.addView(webView)        
        rootContainer.addView(swipeRefreshLayout)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // A 3 dp strip across the top that tracks load progress.
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (3 * resources.displayMetrics.density).toInt())
            progressDrawable.setTint(Color.parseColor("#FF5277"))
            visibility = View.GONE
        }
        rootContainer.addView(progressBar)
        // Kept in errorLayout so onReceivedError and onOfflineRetryClick can switch between it and
        // the page.
        errorLayout = createOfflineErrorView().also { rootContainer.addView(it) }
        setContentView(rootContainer)
        // requestApplyInsets right after setting the listener makes the first inset pass run now
        // instead of waiting for a later layout.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, MainActivityCallback(this, 0))
        rootContainer.requestApplyInsets()
    }

    /**
     * A centered vertical stack with a title, a hint and a retry button over the page background
     * color. It starts as GONE and is shown only after a main-frame load error.
     */
    private fun createOfflineErrorView(): LinearLayout {
        return LinearLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#0A0A0C"))
            visibility = View.GONE

            addView(TextView(context).apply {
                text = "Не удалось открыть Zaltevo"
                setTextColor(Color.WHITE)
                textSize = 18f
                paint.isFakeBoldText = true
                gravity = Gravity.CENTER
            })

            addView(TextView(context).apply {
                text = "Проверьте подключение к интернету и повторите попытку."
                setTextColor(Color.parseColor("#8C8C9A"))
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(40, 16, 40, 32)
            })

            addView(Button(context).apply {
                text = "Повторить попытку"
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#FF5277"))
                setOnClickListener(ClickListener(this@MainActivity, 4))
            })
        }
    }

    /**
     * Configures the WebView, registers both clients and the download listener, then loads the
     * start page unless history was restored.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // File and content URIs cannot be read by pages, while the bridge is still attached
            // for the app's own origin.
            allowFileAccess = false
            allowContentAccess = false
            // Lets videos start without a tap, which fullscreen and PiP playback rely on.
            mediaPlaybackRequiresUserGesture = false
            // An https page may not load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            // Appends an app token to the default user agent that pages can test for.
            userAgentString = "$userAgentString ZaltevoAndroid/2.1.7"
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        // Expose the native bridge to the app's own pages
        applyBridgeFor(Uri.parse(currentUrl))

        // getInstance can throw on WebView builds without service worker support; any Throwable is
        // ignored, leaving the defaults.
        try {
            val swController = ServiceWorkerController.getInstance()
            swController.serviceWorkerWebSettings.apply {
                cacheMode = WebSettings.LOAD_DEFAULT
            }
        } catch (_: Throwable) { /* ServiceWorker not supported on this WebView */ }

        // Routes navigation, tracks page state for the bridge and progress bar, and runs the
        // injected helpers after each load.
        webView.webViewClient = object : WebViewClient() {
            // Checks cases in order: the update-check link is handled natively; site hosts stay in
            // the WebView; non-web schemes go to other apps; any other http(s) link also stays,
            // with the bridge detached.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                val host = uri.host?.lowercase().orEmpty()
                
                // Only a top-level navigation to /download?action=check-updates on the exact hosts
                // triggers the manual check; returning true stops the WebView from loading that
                // URL.
                if (request.isForMainFrame &&
                    uri.scheme == "https" &&
                    host in listOf("videosite.example", "www.videosite.example") &&
                    uri.path == "/download" &&
                    uri.getQueryParameter("action") == "check-updates"
                ) {
                    lifecycleScope.launch { updateManager.checkForUpdates(true) }
                    return true
                }
                
                // Keep standard web navigation in WebView
                if (host == "videosite.example" || host == "www.videosite.example" || host.endsWith(".videosite.example")) {
                    // Only main-frame navigations change the bridge; iframe loads leave it as it
                    // is.
                    if (request.isForMainFrame) applyBridgeFor(uri)
                    return false
                }
                
                // Hand non-web schemes to other apps; web links stay in the WebView
                return if (uri.scheme !in listOf("http", "https")) {
                    // With no app to handle the scheme, startActivity throws; returning false then
                    // leaves the URL to the WebView.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                        true
                    } catch (e: Exception) {
                        false
                    }
                } else {
                    // A foreign https page in the main frame detaches the bridge before it loads.
                    if (request.isForMainFrame) applyBridgeFor(uri)
                    false
                }
            }

            // Catches loads that skip shouldOverrideUrlLoading, such as loadUrl, reload and
            // history navigation. Example: going back from a foreign page to the site attaches the
            // bridge, which then needs a reload to become visible to the page.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (url != null && applyBridgeFor(Uri.parse(url))) {
                    view?.reload()
                }
                progressBar.visibility = View.VISIBLE
                // Shows the container that onReceivedError hid, with the page now loading in it.
                if (errorLayout.visibility == View.VISIBLE) swipeRefreshLayout.visibility = View.VISIBLE
                errorLayout.visibility = View.GONE
                // A null url keeps the previous value.
                currentUrl = url ?: currentUrl
            }

            // Runs after every load. Both injected scripts set a window flag, so a second run on
            // the same document does nothing, while a new document gets fresh helpers.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
                // Refreshes the PiP actions and source rectangle for the newly loaded layout.
                updatePipAutoEnter()
                injectBridgeHelpers()
                // The test button is injected only in builds where this BuildConfig flag is set.
                if (BuildConfig.NATIVE_PLAYER_PREVIEW) injectNativePreviewButton()
            }

            // Any error ends the pull-to-refresh spinner; only a main-frame failure replaces the
            // page with the offline screen.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                swipeRefreshLayout.isRefreshing = false
                
                val isMainFrame = request != null && request.isForMainFrame
                if (isMainFrame) {
                    progressBar.visibility = View.GONE
                    swipeRefreshLayout.visibility = View.GONE
                    errorLayout.visibility = View.VISIBLE
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Hides the bar at 100; onPageStarted shows it again for the next load.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                if (newProgress >= 100) {
                    progressBar.visibility = View.GONE
                }
            }

            // A second fullscreen request, or one with no view, is refused at once through
            // onCustomViewHidden, so the page leaves its fullscreen state instead of waiting.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                if (view == null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                // The refresh rate and inset padding are recomputed with customView set, so
                // applySystemInsets drops the padding.
                applyHighRefreshRate()
                rootContainer.requestApplyInsets()
                originalOrientation = requestedOrientation
                
                // Added last to rootContainer, so it draws above the page, progress bar and error
                // screen.
                rootContainer.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                swipeRefreshLayout.visibility = View.GONE
                swipeRefreshLayout.isEnabled = false
                hideSystemUI()
                
                // Fullscreen counts as playback: PiP auto-enter turns on and the CPU stays awake.
                isVideoPlaying = true
                isPipPlaying = true
                acquireWakeLock()
                updatePipAutoEnter()
            }

            override fun onHideCustomView() {
                // Also reached from the back handler; does nothing when no fullscreen view is
                // showing.
                if (customView == null) return
                
                rootContainer.removeView(customView)
                customView = null
                rootContainer.requestApplyInsets()
                // Tells the page that fullscreen ended, after the view has been detached from the
                // layout.
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                
                swipeRefreshLayout.visibility = View.VISIBLE
                swipeRefreshLayout.isEnabled = true
                showSystemUI()
                // Puts back the orientation saved when fullscreen began.
                requestedOrientation = originalOrientation
                
                isVideoPlaying = false
                isPipPlaying = false
                releaseWakeLock()
                updatePipAutoEnter()
            }

            // Any earlier chooser request is answered with null. Every request then opens a picker
            // for any type allowing several files, whatever the page's accept list or mode.
            // Returning true promises that the callback will be answered later.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Completing the old callback stops its file input from staying stuck waiting.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                filePickerLauncher.launch("*/*")
                return true
            }
        }

        // Hands every download to DownloadHelper, passing the current page URL as the last
        // argument.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            DownloadHelper.downloadFile(this, url, userAgent, contentDisposition, mimetype, webView.url)
        }

        // Loads currentUrl, which still holds the start page here, only when no history was
        // restored.
        if (!restoredWebView) webView.loadUrl(currentUrl)
    }

    /**
     * A partial wake lock keeps the CPU running, not the screen. Wake locks are reference-counted
     * by default, so the isHeld check keeps one acquisition, matched by the single release in
     * releaseWakeLock.
     */
    private fun acquireWakeLock() {
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            wakeLock = powerManager.newWakeLock(
                android.os.PowerManager.PARTIAL_WAKE_LOCK,
                "Zaltevo:MediaPlaybackWakeLock"
            )
        }
        wakeLock?.let {
            // The timed acquire releases itself after 120 × 60 × 1000 = 7,200,000 ms if playback
            // never reports a stop.
            if (!it.isHeld) {
                // Held for at most two hours.
                it.acquire(120L * 60L * 1000L)
            }
        }
    }

    /**
     * Releasing a lock that is not held would throw, hence the isHeld check.
     */
    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
    }

    /**
     * Back first leaves fullscreen video, then goes back in WebView history, and finishes the
     * activity only when there is no history left.
     */
    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (customView != null) {
                    webView.webChromeClient?.onHideCustomView()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Bars hidden this way reappear briefly on an edge swipe and then hide again.
     */
    private fun hideSystemUI() {
        WindowInsetsControllerCompat(window, window.decorView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun showSystemUI() {
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Builds the three PiP buttons in display order: rewind, play/pause and forward. Each is an
     * immutable broadcast restricted to this package and handled by pipReceiver;
     * FLAG_UPDATE_CURRENT lets rebuilt intents replace the stored ones.
     */
    private fun buildPipActions(playing: Boolean): List<android.app.RemoteAction> {
        val actions = mutableListOf<android.app.RemoteAction>()
        
        // Rewind 10s
        val rewindIntent = Intent("com.zaltevo.app.PIP_ACTION_REWIND").setPackage(packageName)
        val rewindPending = PendingIntent.getBroadcast(this, 101, rewindIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val rewindAction = android.app.RemoteAction(
            android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_pip_rewind),
            "Назад 10с",
            "Назад 10с",
            rewindPending
        )
        actions.add(rewindAction)

        // Play/Pause
        val playPauseIntent = Intent("com.zaltevo.app.PIP_ACTION_PLAY_PAUSE").setPackage(packageName)
        val playPausePending = PendingIntent.getBroadcast(this, 102, playPauseIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The icon shows the action a tap would take, so a playing video shows pause.
        val playIconId = if (playing) R.drawable.ic_pip_pause else R.drawable.ic_pip_play
        val playPauseTitle = if (playing) "Пауза" else "Воспроизведение"
        val playPauseAction = android.app.RemoteAction(
            android.graphics.drawable.Icon.createWithResource(this, playIconId),
            playPauseTitle,
            playPauseTitle,
            playPausePending
        )
        actions.add(playPauseAction)

        // Forward 10s
        val forwardIntent = Intent("com.zaltevo.app.PIP_ACTION_FORWARD").setPackage(packageName)
        val forwardPending = PendingIntent.getBroadcast(this, 103, forwardIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val forwardAction = android.app.RemoteAction(
            android.graphics.drawable.Icon.createWithResource(this, R.drawable.ic_pip_forward),
            "Вперед 10с",
            "Вперед 10с",
            forwardPending
        )
        actions.add(forwardAction)

        return actions
    }

    /**
     * With a video element, the script toggles it and returns the new playing state. Otherwise it
     * clicks a known player button or sends a Space keydown and reports true.
     */
    private fun togglePlayPause() {
        val js = """
            (function() {
                var v = document.querySelector('video');
                if (v) {
                    if (v.paused) { v.play(); } else { v.pause(); }
                    return !v.paused;
                }
                var btn = document.querySelector('.player-play-btn, [data-action="play-pause"], .vjs-play-control, button.play');
                if (btn) { btn.click(); return true; }
                document.dispatchEvent(new KeyboardEvent('keydown', { key: ' ', code: 'Space', keyCode: 32, bubbles: true }));
                return true;
            })();
        """.trimIndent()
        // evaluateJavascript passes a JSON-encoded result, so a boolean arrives as the string
        // "true" or "false".
        webView.evaluateJavascript(js) { result ->
            val isPlaying = when (result) {
                "true" -> true
                "false" -> false
                else -> null
            }
            if (isPlaying != null) {
                this.isPipPlaying = isPlaying
                updatePipParams(isPipPlaying)
            } else {
                // An unrecognized result, such as "null" after a script error, inverts the stored
                // state as a best guess.
                this.isPipPlaying = !this.isPipPlaying
                updatePipParams(isPipPlaying)
            }
        }
    }

    /**
     * The listeners use the capture phase because media play, pause and ended events do not
     * bubble, so a document listener would never see them otherwise. navigator.share is supplied
     * only when the bridge exists and the browser lacks its own.
     */
    private fun injectBridgeHelpers() {
        val js = """
        (function() {
            if (window.__zaltevoBridgeActive) return;
            window.__zaltevoBridgeActive = true;
            
            // 1. Sync video play/pause events with native PiP & WakeLock
            document.addEventListener('play', function(e) {
                if (e.target && e.target.tagName === 'VIDEO') {
                    if (window.ZaltevoNative) window.ZaltevoNative.setPlaybackState(true);
                }
            }, true);
            
            document.addEventListener('pause', function(e) {
                if (e.target && e.target.tagName === 'VIDEO') {
                    if (window.ZaltevoNative) window.ZaltevoNative.setPlaybackState(false);
                }
            }, true);
            
            document.addEventListener('ended', function(e) {
                if (e.target && e.target.tagName === 'VIDEO') {
                    if (window.ZaltevoNative) window.ZaltevoNative.setPlaybackState(false);
                }
            }, true);
            
            // 2. Forward web share requests to native Android Share Sheet
            if (window.ZaltevoNative && !navigator.share) {
                navigator.share = function(data) {
                    try {
                        window.ZaltevoNative.shareUrl(data.title || '', data.url || window.location.href);
                        return Promise.resolve();
                    } catch (err) {
                        return Promise.reject(err);
                    }
                };
            }

        })();
        """.trimIndent()
        // No result is needed, so no callback is passed.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Keeps a floating test button on pages whose path matches /anime/<digits>/watch. A
     * MutationObserver and popstate re-check the path as the page changes, removing the button
     * elsewhere. A click passes the id, the episode (default 1), the first heading and the video
     * time to openNativePlayer, which repeats its own checks.
     */
    private fun injectNativePreviewButton() {
        val js = """
        (()=>{
          if(window.__zaltevoNativePreviewButton)return;
          window.__zaltevoNativePreviewButton=true;
          const update=()=>{
            const match=location.pathname.match(/^\/anime\/(\d+)\/watch$/);
            let button=document.getElementById('zaltevo-native-preview');
            if(!match){button?.remove();return;}
            if(button)return;
            button=document.createElement('button');button.id='zaltevo-native-preview';
            button.textContent='▶ Нативный плеер · тест';
            button.style.cssText='position:fixed;bottom:100px;right:12px;z-index:1000;padding:14px;border:1px solid #b6a8ff;border-radius:14px;background:#5540b5;color:white;font:600 14px sans-serif;box-shadow:0 4px 20px #0008';
            button.onclick=()=>{
              const current=location.pathname.match(/^\/anime\/(\d+)\/watch$/);if(!current)return;
              const video=document.querySelector('.sakura-player-video');
              window.ZaltevoNative.openNativePlayer(current[1],Number(new URLSearchParams(location.search).get('episode'))||1,document.querySelector('h1')?.textContent||'ZalteVo',video?.currentTime||0);
            };
            document.body.appendChild(button);
          };
          new MutationObserver(update).observe(document.body,{childList:true,subtree:true});
          window.addEventListener('popstate',update);update();
        })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Pressing Home while a video plays enters PiP here, independently of the auto-enter flag set
     * in updatePipParams.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isVideoPlaying) {
            enterPipManually()
        }
    }

    /**
     * Uses a 16:9 ratio and takes the source rectangle from the fullscreen view if present,
     * otherwise from the WebView. Any Throwable yields false.
     */
    fun enterPipManually(): Boolean {
        return try {
            val builder = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .setActions(buildPipActions(isPipPlaying))

            val sourceView = (customView ?: webView)
            val rect = Rect()
            sourceView.getGlobalVisibleRect(rect)
            builder.setSourceRectHint(rect)
            enterPictureInPictureMode(builder.build())
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Auto-enter depends on isVideoPlaying, which updatePipParams reads directly.
     */
    private fun updatePipAutoEnter() {
        updatePipParams(isPipPlaying)
    }

    /**
     * Rebuilds the parameters whenever playback or layout changes. From Android 12, auto-enter is
     * enabled only while isVideoPlaying is true; any failure is swallowed.
     */
    private fun updatePipParams(playing: Boolean = isPipPlaying) {
        try {
            val builder = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .setActions(buildPipActions(playing))

            val sourceView = (customView ?: webView)
            val rect = Rect()
            sourceView.getGlobalVisibleRect(rect)
            builder.setSourceRectHint(rect)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Api31Helper.setAutoEnterEnabled(builder, isVideoPlaying)
            }
            setPictureInPictureParams(builder.build())
        } catch (_: Throwable) {
        }
    }

    /**
     * Resumes a WebView paused by openNativePlayer. Each call is guarded, since onResume may run
     * before these fields are set.
     */
    override fun onResume() {
        super.onResume()
        applyHighRefreshRate()
        if (::webView.isInitialized) {
            webView.onResume()
        }
        if (::updateManager.isInitialized) {
            updateManager.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The event receiver is cleared first so no native events reach this activity during teardown.
     * A pending file request is answered, and the WebView is detached from its parent before
     * destroy.
     */
    override fun onDestroy() {
        NativePlaybackEvents.INSTANCE.receiver = null
        try {
            unregisterReceiver(pipReceiver)
        } catch (_: Throwable) {
        }
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        updateManager.close()
        releaseWakeLock()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Entering PiP hides the progress bar and refreshes the actions; in either direction the
     * padding is recomputed.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        rootContainer.requestApplyInsets()
        if (isInPictureInPictureMode) {
            progressBar.visibility = View.GONE
            updatePipParams(isPipPlaying)
        }
    }

    /**
     * One page playback signal drives both flags, the wake lock and the PiP parameters together.
     */
    fun onPlaybackStateUpdated(isPlaying: Boolean) {
        isPipPlaying = isPlaying
        isVideoPlaying = isPlaying
        if (isPlaying) {
            acquireWakeLock()
        } else {
            releaseWakeLock()
        }
        updatePipParams(isPipPlaying)
    }

    /**
     * These static entry points receive the activity as an explicit parameter.
     */
    companion object {
        @JvmStatic
        fun onFilesPicked(activity: MainActivity, uris: List<Uri>?) {
            activity.fileChooserCallback?.onReceiveValue(uris?.toTypedArray())
            activity.fileChooserCallback = null
        }

        @JvmStatic
        fun onNativePlayerResult(activity: MainActivity, result: ActivityResult): Unit = with(activity) {
            nativePlaybackOpen = false
            val data = result.data
            if (result.resultCode == RESULT_OK && ::webView.isInitialized) {
                val position = data?.getLongExtra("positionMs", 0) ?: 0
                // return here leaves onNativePlayerResult itself, because the with block is
                // inlined.
                val identity = data?.getStringExtra("watchIdentity") ?: return
                val expected = nativeWatchCondition(identity)
                // Converts milliseconds to seconds, so a positionMs of 90500 appears to the page
                // as 90.5.
                val payload = nativeResultPayload(data)
                // The script does nothing unless the page still matches the identity, so a result
                // for a page the user has left is dropped. Otherwise it seeks the web player to
                // the native position, pauses it, then fires zaltevo-native-result. A negative
                // position seeks to 0.
                webView.evaluateJavascript(
                    """
                (() => { if (!($expected)) return;
                  const v=document.querySelector('.sakura-player-video');
                  if(v) { try { v.currentTime=${if (position >= 0) position else 0}/1000; } catch {} v.pause(); }
                  window.dispatchEvent(new CustomEvent('zaltevo-native-result',{detail:$payload}));
                })();
            """.trimIndent(), null
                )
            }
        }

        /**
         * The page's view of a native player result; NativePlayerActivity sends its playback
         * events in the same shape.
         */
        fun nativeResultPayload(data: Intent): JSONObject = JSONObject()
            .put("position", data.getLongExtra("positionMs", 0) / 1000.0)
            .put("duration", data.getLongExtra("durationMs", 0) / 1000.0)
            .put("ended", data.getBooleanExtra("ended", false))
            .put("webFallback", data.getBooleanExtra("webFallback", false))
            .put("enhance", data.getBooleanExtra("enhance", false))
            .put("enhanceTarget", data.getStringExtra("enhanceTarget") ?: "auto")
            .put("volume", data.getFloatExtra("volume", 0.8f))

        /**
         * Uses the same page-identity check as onNativePlayerResult but only dispatches the event,
         * without seeking or pausing the web player; nothing runs once the activity is destroyed.
         */
        @JvmStatic
        fun forwardNativeEvent(activity: MainActivity, identity: String, payload: JSONObject): Unit? = with(activity) {
            if (::webView.isInitialized && !isDestroyed) {
                val expected = nativeWatchCondition(identity)
                webView.evaluateJavascript("if($expected)window.dispatchEvent(new CustomEvent('zaltevo-native-result',{detail:$payload}));", null)
            }
        }

        /**
         * Undoes onReceivedError's view swap and reloads; if the load fails again, the error
         * screen returns.
         */
        @JvmStatic
        fun onOfflineRetryClick(activity: MainActivity, view: View?) = with(activity) {
            errorLayout.visibility = View.GONE
            swipeRefreshLayout.visibility = View.VISIBLE
            webView.reload()
        }

        /**
         * The bottom padding takes whichever is taller, the navigation bar or the keyboard.
         * Example: a 48 px bar with an 800 px keyboard gives 800. The insets are returned
         * unconsumed, so child views still receive them.
         */
        @JvmStatic
        fun applySystemInsets(activity: MainActivity, view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat = with(activity) {
            // Apply insets to prevent top-clipping of header & bottom navigation buttons, or hide them when in PIP or fullscreen mode
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            
            // Fullscreen video and PiP use the whole window, so all padding is removed.
            if (customView != null || isInPictureInPictureMode) {
                rootContainer.setPadding(0, 0, 0, 0)
            } else {
                val bottomPadding = maxOf(systemBars.bottom, ime.bottom)
                rootContainer.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding)
            }
            windowInsets
        }
    }
}
