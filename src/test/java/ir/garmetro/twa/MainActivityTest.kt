/*
 * Robolectric tests for MainActivity. Each test gets a fully set-up activity from the Before
 * method, then drives the activity's WebView client, chrome client, script interface, download
 * listener and lifecycle directly. It checks the results through shadows: loaded URLs, started
 * intents, toasts, view visibility and scheduled looper work. The shadow getters are read again on
 * every access, so reassigning activity or webView after a recreation makes them follow the new
 * instances.
 */
package ir.garmetro.twa

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.VideoView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://lessons.example/index.php"
    /**
     * Kept as a field so the recreation and lifecycle tests can drive the same activity that the
     * Before method set up.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private val web get() = shadowOf(webView)
    private val overlay get() = activity.findViewById<View>(R.id.introOverlay)
    private val video get() = shadowOf(activity.findViewById<VideoView>(R.id.introVideo))

    @Before
    fun start() {
        activity = controller.setup().get()
        webView = activity.findViewById(R.id.webView)
    }

    /**
     * Advances the main looper's clock and runs every task that falls due, including delayed ones
     * such as the intro timeout; the 400 ms default gives posted work time to run before
     * visibility is checked.
     */
    private fun idle(millis: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Minimal request in which only the URL and the main-frame flag vary; it is always a GET with
     * a gesture, no redirect and no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Calls the client's error callback directly with a host-lookup failure, as an unreachable
     * network would.
     */
    private fun failLoad(url: String, mainFrame: Boolean = true) =
        web.webViewClient.onReceivedError(webView, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })

    /**
     * Calls retry reflectively on whatever object the activity registered under "LSApp", the same
     * way the offline page's script reaches it.
     */
    private fun retry() = web.getJavascriptInterface("LSApp").let { it.javaClass.getMethod("retry").invoke(it) }

    private fun assertIntroEnded() {
        idle()
        assertEquals(View.GONE, overlay.visibility)
    }

    /**
     * Takes the next intent from Robolectric's queue of started activities, so successive calls
     * check successive launches in order.
     */
    private fun assertOpenedOutside(url: String) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * With activity checking on, Robolectric makes startActivity throw ActivityNotFoundException
     * when nothing resolves the intent, as on a device with no app for it.
     */
    private fun noOutsideApps() = shadowOf(activity.application).checkActivities(true)

    // --- 1. Start ---

    @Test
    fun startLoadsHomeWithAppSettings() {
        // The test loads nothing itself, so the last loaded URL is the one the activity requested
        // while starting.
        assertEquals(home, web.lastLoadedUrl)
        val s = webView.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.databaseEnabled)
        assertFalse(s.allowFileAccess || s.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.mixedContentMode)
        assertTrue(s.userAgentString.endsWith(" ExampleApp/2.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    // --- 2. Intro video ---

    @Test
    fun introPlaysOnFreshStartAndEndsOnCompletion() {
        assertEquals(View.VISIBLE, overlay.visibility)
        // The video must come from the app's own raw resource, addressed by package name and
        // resource id.
        assertEquals("android.resource://ir.garmetro.twa/${R.raw.intro}", video.videoURIString)
        video.onCompletionListener.onCompletion(MediaPlayer())
        assertIntroEnded()
    }

    @Test
    fun introEndsOnError() {
        // The listener must return true; VideoView shows its own error dialog when the error is
        // left unhandled.
        assertTrue(video.onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        assertIntroEnded()
    }

    @Test
    fun introSkipEndsItAndDropsTheTimeout() {
        activity.findViewById<View>(R.id.introSkip).performClick()
        assertIntroEnded()
        // A zero next-task time means nothing is left scheduled on the main looper, so skipping
        // cancelled the twelve-second timeout instead of leaving it to fire.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun backEndsIntroWithoutClosing() {
        activity.onBackPressedDispatcher.onBackPressed()
        assertIntroEnded()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun introEndsAfterTwelveSeconds() {
        // 11,000 ms is still short of the timeout; the next 1,000 ms reaches 12 s, and
        // assertIntroEnded idles 400 ms more, 12.4 s in all.
        idle(11_000)
        assertEquals(View.VISIBLE, overlay.visibility)
        idle(1_000)
        assertIntroEnded()
    }

    @Test
    fun preparedVideoIsScaledToCover() {
        val player = MediaPlayer()
        // The shadow player reports its video size from these private fields, and the prepared
        // listener scales from them.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 1280)
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 720)
        video.onPreparedListener.onPrepared(player)
        // Under Robolectric the overlay may never be measured, so the display size stands in for
        // its box.
        val w = if (overlay.width > 0) overlay.width else activity.resources.displayMetrics.widthPixels
        val h = if (overlay.height > 0) overlay.height else activity.resources.displayMetrics.heightPixels
        val lp = activity.findViewById<View>(R.id.introVideo).layoutParams
        // Cover scaling fills both sides and matches one of them exactly: a 1280×720 video on a
        // 1080×1920 screen becomes about 3413×1920, with the height exact and the width
        // overflowing.
        assertTrue(lp.width >= w && lp.height >= h)
        assertTrue(lp.width == w || lp.height == h)
    }

    // --- 3. Intro sound ---

    @Test
    fun muteBeforePrepareIsAppliedAndTogglesIconAndVolume() {
        val mute = activity.findViewById<ImageView>(R.id.introMute)
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_intro_volume_on, shadowOf(mute.drawable).createdFromResId)
        mute.performClick()
        assertEquals(R.drawable.ic_intro_volume_off, shadowOf(mute.drawable).createdFromResId)
        // The volume starts at 1 so that reading 0 afterwards proves the prepared listener applied
        // the mute chosen before preparation.
        val player = MediaPlayer().apply { setVolume(1f, 1f) }
        video.onPreparedListener.onPrepared(player)
        assertEquals(0f, shadowOf(player).leftVolume)
        mute.performClick()
        assertEquals(1f, shadowOf(player).rightVolume)
        assertEquals(R.drawable.ic_intro_volume_on, shadowOf(mute.drawable).createdFromResId)
    }

    // --- 4. Link policy ---

    @Test
    fun siteLinksStayInApp() {
        // The second URL shows that the host check ignores case and a www prefix and that plain
        // http also stays in the app.
        for (url in listOf("https://lessons.example/a", "http://WWW.lessons.example/b")) {
            // Returning false lets the WebView load the URL itself.
            assertFalse(url, web.webViewClient.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun offSiteLinksOpenOutside() {
        // Another host, any subdomain other than www, a non-web scheme, and a site URL carrying
        // the ls_external flag must all be handed to another app.
        for (url in listOf(
            "https://other.example/x", "https://m.lessons.example/", "tel:123",
            "https://lessons.example/f?ls_external=1"
        )) {
            assertTrue(url, web.webViewClient.shouldOverrideUrlLoading(webView, request(url)))
            assertOpenedOutside(url)
        }
    }

    @Test
    fun offSiteLinkWithNoAppShowsToast() {
        // When the launch fails, the activity must show a toast rather than crash.
        noOutsideApps()
        web.webViewClient.shouldOverrideUrlLoading(webView, request("https://other.example/"))
        assertEquals(activity.getString(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast())
    }

    // --- 5. Site intro hidden ---

    @Test
    fun siteIntroScriptRunsAtStartCommitAndFinish() {
        val client = web.webViewClient
        val steps = listOf<() -> Unit>(
            { client.onPageStarted(webView, home, null) },
            { client.onPageCommitVisible(webView, home) },
            { client.onPageFinished(webView, home) }
        )
        // Running an empty script clears lastEvaluatedJavascript, so each assertion sees only the
        // script its own step injected.
        for (step in steps) {
            webView.evaluateJavascript("", null)
            step()
            // The injected style must hide the site's own intro overlay at every stage of a page
            // load.
            assertTrue(web.lastEvaluatedJavascript.contains(".lsintro-overlay{display:none!important}"))
        }
    }

    // --- 6. Offline page and retry ---

    @Test
    fun mainFrameErrorShowsOfflinePageButSubresourceErrorDoesNot() {
        // A failed sub-resource must not replace the page, so the last loaded URL is still home.
        failLoad("https://lessons.example/logo.png", mainFrame = false)
        assertEquals(home, web.lastLoadedUrl)
        failLoad("https://lessons.example/page")
        assertEquals("file:///android_asset/offline.html", web.lastLoadedUrl)
        // The bundled offline page must call back into the script interface to retry.
        assertTrue(activity.assets.open("offline.html").reader().readText().contains("LSApp.retry()"))
    }

    @Test
    fun retryLoadsLastFullyLoadedPage() {
        val client = web.webViewClient
        // Before any page has finished loading, retry falls back to the home URL.
        failLoad(home)
        retry()
        assertEquals(home, web.lastLoadedUrl)
        client.onPageStarted(webView, "https://lessons.example/good", null)
        client.onPageFinished(webView, "https://lessons.example/good")
        // This page fails after starting, so neither its own finish nor the offline page's finish
        // may replace the last good page.
        client.onPageStarted(webView, "https://lessons.example/bad", null)
        failLoad("https://lessons.example/bad")
        client.onPageFinished(webView, "https://lessons.example/bad")
        client.onPageFinished(webView, "file:///android_asset/offline.html")
        retry()
        assertEquals("https://lessons.example/good", web.lastLoadedUrl)
    }

    // --- 7. Pull to refresh ---

    @Test
    fun pullReloadsLastGoodPageAndSpinnerStops() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        web.webViewClient.onPageFinished(webView, "https://lessons.example/good")
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read
        // and fired as a pull would fire it.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals("https://lessons.example/good", web.lastLoadedUrl)
        // A finished page, progress reaching 100 and a load error must each stop the spinner; the
        // 60% case below must not.
        val stops = listOf<() -> Unit>(
            { web.webViewClient.onPageFinished(webView, "https://lessons.example/good") },
            { web.webChromeClient.onProgressChanged(webView, 100) },
            { failLoad("https://lessons.example/good") }
        )
        for (stop in stops) {
            swipe.isRefreshing = true
            stop()
            assertFalse(swipe.isRefreshing)
        }
        swipe.isRefreshing = true
        web.webChromeClient.onProgressChanged(webView, 60)
        assertTrue(swipe.isRefreshing)
    }

    // --- 8. Back ---

    @Test
    fun backGoesBackInHistoryElseCloses() {
        // The intro is skipped first so that back presses reach the WebView history handling
        // instead of ending the intro.
        activity.findViewById<View>(R.id.introSkip).performClick()
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // --- 9. File upload ---

    private val answers = mutableListOf<Array<Uri>?>()

    /**
     * The callback appends every delivery, including null, so the indexes in answers follow the
     * order of deliveries.
     */
    private fun chooseFile(): Boolean =
        web.webChromeClient.onShowFileChooser(webView, ValueCallback { answers.add(it) }, null)

    private fun pick(resultCode: Int, data: Intent?) {
        // The picker launched for a result is fed the given result back, as if the user had
        // returned from it.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        shadowOf(activity).receiveResult(chooser, resultCode, data)
    }

    @Test
    fun onePickGoesBackToPage() {
        assertTrue(chooseFile())
        pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://files/1")), answers.single())
    }

    @Test
    fun severalPicksCancelAndPendingRequest() {
        chooseFile()
        // The clip's first item repeats the data URI, and the expected list still has two entries,
        // so the data URI is not added twice when clip data is present.
        val clip = ClipData.newRawUri("", Uri.parse("content://files/1"))
        clip.addItem(ClipData.Item(Uri.parse("content://files/2")))
        pick(Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")).also { it.clipData = clip })
        assertEquals(listOf("content://files/1", "content://files/2"), answers.single()!!.map { it.toString() })
        chooseFile()
        pick(Activity.RESULT_CANCELED, null)
        // A cancelled pick delivers an empty array, not null.
        assertEquals(0, answers[1]!!.size)
        chooseFile()
        // Opening a second chooser while one is pending answers the older callback with null.
        chooseFile()
        assertNull(answers[2])
    }

    @Test
    fun noChooserAppReturnsFalseWithToast() {
        noOutsideApps()
        assertFalse(chooseFile())
        assertEquals(activity.getString(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast())
        // When the chooser cannot start, the callback is never called.
        assertTrue(answers.isEmpty())
    }

    // --- 10. Download ---

    private val downloads get() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    /**
     * Fakes a download start with a fixed user agent, an attachment disposition naming notes.pdf,
     * a PDF type and a length of 10.
     */
    private fun download(url: String) =
        web.downloadListener.onDownloadStart(url, "Agent/1", "attachment; filename=notes.pdf", "application/pdf", 10)

    @Test
    fun downloadIsQueuedWithSession() {
        // The session cookie must be copied into the queued request's headers.
        CookieManager.getInstance().setCookie("https://lessons.example", "sid=42")
        download("https://lessons.example/files/notes.pdf")
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "Agent/1")))
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "sid=42")))
        // The file name is taken from the disposition header and placed in the public Download
        // directory.
        assertTrue(request.destination.path!!.endsWith("/Download/notes.pdf"))
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobDownloadIsIgnoredAndRefusedOneOpensOutside() {
        // Blob URLs are neither queued nor sent to another app.
        download("blob:https://lessons.example/1234")
        assertEquals(0, downloads.requestCount)
        assertNull(shadowOf(activity).nextStartedActivity)
        // DownloadManager.Request accepts only http and https URIs, so a refused scheme falls back
        // to opening the URL outside the app.
        download("httpx://lessons.example/notes.pdf")
        assertEquals(0, downloads.requestCount)
        assertOpenedOutside("httpx://lessons.example/notes.pdf")
    }

    // --- 11. Recreation ---

    @Test
    fun recreatedActivityRestoresWebViewWithoutIntro() {
        // A history entry gives the WebView state to save, and recreation restores it through the
        // saved instance state.
        web.pushEntryToHistory("https://lessons.example/page")
        activity = controller.recreate().get()
        webView = activity.findViewById(R.id.webView)
        assertEquals("https://lessons.example/page", webView.url)
        // The restored page is loaded instead of home, and the intro stays hidden.
        assertEquals("https://lessons.example/page", web.lastLoadedUrl)
        assertEquals(View.GONE, overlay.visibility)
    }

    // --- 12. Pause, resume, destroy ---

    @Test
    fun leavingDuringIntroEndsItAndWebViewFollowsLifecycle() {
        // Pausing while the intro plays must end it as well as pause the WebView.
        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        assertIntroEnded()
        controller.resume()
        assertTrue(web.wasOnResumeCalled())
        assertEquals(View.GONE, overlay.visibility)
        controller.pause().stop().destroy()
        assertTrue(web.wasDestroyCalled())
        // After destroy, the WebView must be detached from the view hierarchy.
        assertNull(webView.parent)
    }
}
