/*
 * Runs MainActivity through create, start and resume, then prints three facts: the URL its WebView
 * was last told to load, the user agent, and whether the intro overlay is showing. Nothing is
 * asserted, so it passes whatever values it finds.
 */
package ir.garmetro.twa

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not a test: Surefire's default pattern leaves it out). It starts
 * MainActivity as Android does, here in Robolectric, and prints what the screen then holds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        println("User-Agent: ${webView.settings.userAgentString}")
        val intro = activity.findViewById<View>(R.id.introOverlay).visibility == View.VISIBLE
        println("Intro overlay shows: $intro")
    }
}
