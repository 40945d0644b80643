/*
 * Hosts the site in a full-screen WebView behind a one-time intro video overlay, and routes
 * navigation, page errors, file picks and downloads through inner client classes. onCreate wires
 * the views, WebView settings and clients, then either restores saved WebView state or loads the
 * home page and starts the intro. The intro is torn down once by dismissIntro, whether from
 * completion, a playback error, skip, Back, pause or a 12-second timer; the introDone flag keeps
 * that teardown from repeating. Page loads share mainFrameFailed and lastGoodUrl, so
 * swipe-to-refresh and the offline page's retry reload the last page that finished without a
 * main-frame error. Injected script hides the site's own web intro on every page start, commit and
 * finish.
 */
package ir.garmetro.twa

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.max

/**
 * Hybrid WebView shell for the site.
 *
 * The whole site lives inside an in-app WebView.
 * Only off-site links are opened externally.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var introOverlay: FrameLayout
    private lateinit var introVideo: VideoView

    // --- مدیریت ویدئوی ورودی (اسپلش) ---
    private var introPlayer: MediaPlayer? = null
    /**
     * Kept apart from the player so a mute tap made before the video is prepared is still applied
     * when onPrepared sets the volume.
     */
    private var introMuted = false

    /**
     * Main-looper handler that only carries the intro timeout; dismissIntro and onDestroy clear it
     * with removeCallbacksAndMessages(null).
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Guard that makes dismissIntro run its teardown once; also set when state is restored so the
     * intro is not replayed.
     */
    private var introDone = false
    /**
     * Starts at HOME_URL and changes only in onPageFinished, for http(s) pages loaded while
     * mainFrameFailed is false.
     */
    private var lastGoodUrl = HOME_URL
    /**
     * Reset on every page start, refresh and retry, and set by a main-frame error, so a failed URL
     * that still reaches onPageFinished is not stored as lastGoodUrl.
     */
    private var mainFrameFailed = false
    /**
     * Pending WebView chooser callback, held between onShowFileChooser and the picker result.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // Hides the site's own web intro overlay while inside the app.
    private val KILL_WEB_INTRO_JS =
        "(function(){\n" +
        "  try{ window.sessionStorage.setItem('lsintro:v1:seen','1'); }catch(e){}\n" +
        "  try{ window.localStorage.setItem('lsintro:v1:day', new Date().toISOString().slice(0,10)); }catch(e){}\n" +
        "  try{ window.LS_IS_APP = true; }catch(e){}\n" +
        "  var d = document, de = d.documentElement;\n" +
        "  try{\n" +
        "    if(!d.getElementById('ls-intro-kill-style')){\n" +
        "      var st = d.createElement('style'); st.id = 'ls-intro-kill-style';\n" +
        "      st.appendChild(d.createTextNode('.lsintro-overlay{display:none!important}html.lsintro-pending,html.lsintro-pending body{visibility:visible!important}html.lsintro-lock,html.lsintro-lock body{overflow:auto!important}'));\n" +
        "      (d.head || de).appendChild(st);\n" +
        "    }\n" +
        "  }catch(e){}\n" +
        "  function nuke(){\n" +
        "    try{\n" +
        "      if(de){ de.classList.remove('lsintro-pending'); de.classList.remove('lsintro-lock'); }\n" +
        "      var ids = ['lsintro-style','lsintro-script'];\n" +
        "      for(var i=0;i<ids.length;i++){ var el = d.getElementById(ids[i]); if(el && el.parentNode) el.parentNode.removeChild(el); }\n" +
        "      var ov = d.querySelectorAll('.lsintro-overlay');\n" +
        "      for(var j=0;j<ov.length;j++){ if(ov[j].parentNode) ov[j].parentNode.removeChild(ov[j]); }\n" +
        "      if(d.body){ d.body.style.visibility='visible'; d.body.style.overflow=''; }\n" +
        "    }catch(e){}\n" +
        "  }\n" +
        "  nuke();\n" +
        "  try{ d.addEventListener('DOMContentLoaded', nuke); }catch(e){}\n" +
        "  try{ window.addEventListener('load', nuke); }catch(e){}\n" +
        "  var n = 0, iv = setInterval(function(){ nuke(); if(++n >= 40) clearInterval(iv); }, 75);\n" +
        "})();"

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity reaches STARTED.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = filePathCallback ?: return@registerForActivityResult
            // Cleared before answering, so the same callback cannot be delivered twice.
            filePathCallback = null
            // Cancel gives an empty array, a multi-select gives every clipData item (three picked
            // files give three URIs), and a single pick gives a one-element array.
            val uris: Array<Uri> = when {
                result.resultCode != RESULT_OK -> emptyArray()
                result.data?.clipData != null -> {
                    val clip = result.data!!.clipData!!
                    Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                }
                result.data?.data != null -> arrayOf(result.data!!.data!!)
                else -> emptyArray()
            }
            cb.onReceiveValue(uris)
        }

    /**
     * JavaScript is enabled on purpose, so the lint warning is suppressed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        swipe = findViewById(R.id.swipe)
        webView = findViewById(R.id.webView)
        introOverlay = findViewById(R.id.introOverlay)
        introVideo = findViewById(R.id.introVideo)

        // Cookies, third-party ones included, are kept so the login session persists, and
        // onDownloadStart can forward them to DownloadManager.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Lets page media start without a tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            // An https page cannot load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = true
            // Appends an app token after the stock user agent, so the default value stays in
            // front.
            userAgentString = "$userAgentString ExampleApp/2.0"
        }

        webView.webViewClient = LsWebViewClient()
        webView.webChromeClient = LsChromeClient()
        webView.setDownloadListener(LsDownloadListener())

        // --- پل جاوااسکریپت برای Offline ---
        webView.addJavascriptInterface(OfflineBridge(), "LSApp")

        // Reloads lastGoodUrl rather than the current URL, so a refresh from the offline page
        // returns to the last page that loaded cleanly.
        swipe.setOnRefreshListener {
            mainFrameFailed = false
            webView.loadUrl(lastGoodUrl)
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // While the intro is showing, Back dismisses it. Otherwise Back walks WebView
                // history and closes the activity only when there is no history left.
                override fun handleOnBackPressed() {
                    // Back skips the intro instead of popping history.
                    if (!introDone && introOverlay.visibility == View.VISIBLE) {
                        dismissIntro()
                        return
                    }
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )

        // On recreation the WebView history comes from the bundle and the overlay is hidden at
        // once.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            introDone = true
            introOverlay.visibility = View.GONE
        } else {
            webView.loadUrl(HOME_URL)
            startIntro()
        }
    }

    /**
     * Shows the overlay and wires the skip and mute buttons, then prepares the bundled video.
     * Completion, a playback error or a setup exception all end in dismissIntro.
     */
    private fun startIntro() {
        introDone = false
        introOverlay.visibility = View.VISIBLE
        introOverlay.alpha = 1f

        findViewById<ImageView>(R.id.introSkip).setOnClickListener { dismissIntro() }
        val muteBtn = findViewById<ImageView>(R.id.introMute)
        syncMuteIcon(muteBtn)
        muteBtn.setOnClickListener {
            introMuted = !introMuted
            // Before the video is prepared introPlayer is null, so only the flag changes, and
            // onPrepared applies it later.
            introPlayer?.setVolume(if (introMuted) 0f else 1f, if (introMuted) 0f else 1f)
            syncMuteIcon(muteBtn)
        }

        try {
            // Resource URI built from the package name and the raw resource id.
            val uri = Uri.parse("android.resource://$packageName/${R.raw.intro}")
            introVideo.setVideoURI(uri)
            introVideo.setOnPreparedListener { mp ->
                introPlayer = mp
                mp.isLooping = false
                mp.setVolume(if (introMuted) 0f else 1f, if (introMuted) 0f else 1f)
                // اجبار VideoView مبنا بر پر کردن صفحه؛ mp.videoWidth/Height در onPrepared
                // قابل اعتماد است، اما وقتی size صفحه هنوز صفر باشد از صفحه دستگاه استفاده می‌کنیم.
                scaleVideoToCover(mp.videoWidth, mp.videoHeight)
                // Playback starts only after preparation, once volume and size are set.
                introVideo.start()
            }
            introVideo.setOnCompletionListener { dismissIntro() }
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            introVideo.setOnErrorListener { _, _, _ ->
                dismissIntro(); true
            }
        } catch (e: Exception) {
            dismissIntro()
            return
        }
        // Safety net: even if the video stalls, continue to the homepage.
        uiHandler.postDelayed({ dismissIntro() }, 12_000)
    }

    /**
     * Picks the off or on icon to match introMuted. It is called at setup and after each toggle.
     */
    private fun syncMuteIcon(view: ImageView) {
        view.setImageResource(
            if (introMuted) R.drawable.ic_intro_volume_off else R.drawable.ic_intro_volume_on
        )
    }

    /**
     * Scales the video to cover the overlay while keeping its aspect ratio, using the larger of
     * the two ratios. For a 1920x1080 video on a 1080x2400 overlay, scale = max(0.5625, 2.222) =
     * 2.222, which gives 4266x2400, so the width overflows and is cropped. Before layout the
     * overlay size is 0, so display metrics are used. A zero video size leaves the layout
     * untouched.
     */
    private fun scaleVideoToCover(vw: Int, vh: Int) {
        if (vw <= 0 || vh <= 0) return
        val dispW = if (introOverlay.width > 0) introOverlay.width else resources.displayMetrics.widthPixels
        val dispH = if (introOverlay.height > 0) introOverlay.height else resources.displayMetrics.heightPixels
        val scale = max(dispW / vw.toFloat(), dispH / vh.toFloat())
        val lp = introVideo.layoutParams
        lp.width = (vw * scale).toInt()
        lp.height = (vh * scale).toInt()
        introVideo.layoutParams = lp
    }

    /**
     * Idempotent teardown. It cancels the pending timeout, silences and stops the player, with
     * each step guarded so one failure does not skip the rest, hides the video and fades the
     * overlay out over 300 ms.
     */
    private fun dismissIntro() {
        if (introDone) return
        introDone = true
        uiHandler.removeCallbacksAndMessages(null)
        try { introPlayer?.setVolume(0f, 0f) } catch (_: Exception) { }
        try { introVideo.stopPlayback() } catch (_: Exception) { }
        try { introVideo.suspend() } catch (_: Exception) { }
        introPlayer = null
        introVideo.visibility = View.GONE
        introOverlay.animate().cancel()
        introOverlay.animate()
            .alpha(0f)
            .setDuration(300L)
            .withEndAction { introOverlay.visibility = View.GONE }
            .start()
        // safety: مطمئن شو overlay برای همیشه از بین رفته
        introOverlay.postDelayed({ introOverlay.visibility = View.GONE }, 350L)
    }

    /**
     * Paired with restoreState in onCreate, so history survives rotation and process recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Leaving the app during the intro ends it, so the intro is not shown again on return.
     */
    override fun onPause() {
        super.onPause()
        webView.onPause()
        try { introVideo.pause() } catch (_: Exception) {}
        if (!introDone) dismissIntro()
    }

    /**
     * After the intro has ended, this keeps the overlay hidden and playback stopped when the
     * activity comes back.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        if (introDone) {
            try { introVideo.stopPlayback() } catch (_: Exception) {}
            introOverlay.visibility = View.GONE
        }
    }

    /**
     * The WebView is detached from its parent before destroy(), and super.onDestroy() runs last.
     */
    override fun onDestroy() {
        uiHandler.removeCallbacksAndMessages(null)
        try { introVideo.stopPlayback() } catch (_: Exception) {}
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    // ---------------------------------------------------------------------
    // Navigation policy
    // ---------------------------------------------------------------------

    private inner class LsWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load internal URLs itself. Any other URL goes to an
         * external app, and returning true cancels the in-view load.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (isInternal(url)) return false
            openExternally(url)
            return true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // هر بار که ناوبری جدید شروع می شود، حالت "شکست صفحه اصلی" را ریست کن
            // تا وقتی onReceivedError نیامد، دکمه تلاش مجدد لود نشود.
            mainFrameFailed = false
            // Injected as early as possible so the site's web intro never appears. It runs again
            // at commit and finish because the page may re-add the overlay.
            view?.evaluateJavascript(KILL_WEB_INTRO_JS, null)
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            view?.evaluateJavascript(KILL_WEB_INTRO_JS, null)
        }

        /**
         * Stops the refresh spinner and records the URL only if no main-frame error occurred. The
         * http prefix check keeps the offline asset page out of lastGoodUrl.
         */
        override fun onPageFinished(view: WebView, url: String) {
            swipe.isRefreshing = false
            // فقط وقتی صفحه به طور کامل OK رسیده آخرین URL خوب را ذخیره کن
            // تا Retry به همان صفحه قبلی سالم بازگردد.
            if (!mainFrameFailed && url.startsWith("http")) {
                lastGoodUrl = url
            }
            view.evaluateJavascript(KILL_WEB_INTRO_JS, null)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Only main-frame failures switch to the offline page. Failed images or scripts leave
            // the current page in place.
            if (request.isForMainFrame) {
                mainFrameFailed = true
                swipe.isRefreshing = false
                view.loadUrl("file:///android_asset/offline.html")
            }
        }
    }

    private inner class LsChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Stops the spinner at full progress as well, in case onPageFinished arrives late.
            if (newProgress >= 100) swipe.isRefreshing = false
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCb: ValueCallback<Array<Uri>>?,
            params: FileChooserParams?
        ): Boolean {
            // Any earlier pending chooser is answered with null before it is replaced, so that
            // request is not left waiting.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = filePathCb
            // Without chooser params, falls back to a generic openable-content picker for any MIME
            // type.
            val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            return try {
                fileChooserLauncher.launch(intent)
                true
            } catch (e: ActivityNotFoundException) {
                // No picker could start, so the callback is dropped and false tells the WebView
                // the chooser was not shown.
                filePathCallback = null
                Toast.makeText(this@MainActivity, getString(R.string.no_app_to_open), Toast.LENGTH_SHORT).show()
                false
            }
        }
    }

    private inner class LsDownloadListener : DownloadListener {
        override fun onDownloadStart(
            url: String,
            userAgent: String,
            contentDisposition: String,
            mimeType: String,
            contentLength: Long
        ) {
            // URLs that don't start with http, such as blob: or data:, are ignored, since
            // DownloadManager is given only the URL.
            if (!url.startsWith("http")) return
            try {
                // The file name comes from the Content-Disposition header, the URL or the MIME
                // type.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    addRequestHeader("User-Agent", userAgent)
                    // Forwards the WebView's cookies for that URL so the download runs in the same
                    // session. With no cookies, the header is empty.
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                }
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(this@MainActivity, getString(R.string.download_started), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // If the request cannot be built or enqueued, the URL is handed to an external app
                // instead.
                openExternally(url)
            }
        }
    }

    private fun isInternal(url: String): Boolean {
        val uri = try { Uri.parse(url) } catch (t: Throwable) { return false }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return false
        if (uri.getQueryParameter("ls_external") == "1") return false
        val host = uri.host?.lowercase() ?: return false
        return host == HOST || host == "www.$HOST"
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the target app in its own task. If no app can handle the URL, a
     * toast is shown instead of a crash.
     */
    private fun openExternally(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.no_app_to_open), Toast.LENGTH_SHORT).show()
        }
    }

    // --- پل جاوااسکریپت: وقتی کاربر "تلاش مجدد" را در صفحه آفلاین بزند ---
    private inner class OfflineBridge {
        /**
         * Exposed to page script as LSApp.retry(). Bridge calls arrive off the main thread, so the
         * WebView work is posted with runOnUiThread.
         */
        @JavascriptInterface
        fun retry() {
            runOnUiThread {
                mainFrameFailed = false
                // از آخرین صفحه سالم ادامه بده (نه صرفاً کل HOME_URL).
                webView.loadUrl(lastGoodUrl)
            }
        }
    }

    /**
     * HOST is used by isInternal for the host check, and HOME_URL is the first page loaded and the
     * starting value of lastGoodUrl.
     */
    companion object {
        private const val HOST = "lessons.example"
        private const val HOME_URL = "https://lessons.example/index.php"
    }
}
