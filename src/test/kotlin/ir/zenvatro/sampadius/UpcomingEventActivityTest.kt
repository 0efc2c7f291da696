/*
 * Drives UpcomingEventActivity's WebView by calling its clients directly, as the engine would. It
 * checks link routing, the offline page, downloads, fullscreen video and the back key. Each test
 * starts with the network up and the activity built on the events page, and start() can rebuild it
 * after the network state changes. The WebView shadow records the last loaded URL, the last script
 * and the goBack calls that the assertions read.
 */
package ir.zenvatro.sampadius

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import ir.zenvatro.sampadius.stubs.Device
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpcomingEventActivityTest {
    private val events = "https://app.portal.example/events.php"
    private lateinit var a: UpcomingEventActivity
    /**
     * These are getters rather than stored values, so they follow whichever activity start() last
     * built.
     */
    private val web get() = a.findViewById<WebView>(R.id.webView)
    private val sw get() = shadowOf(web)

    @Before
    fun setUp() {
        Device.network(true)
        start()
    }

    private fun start() {
        a = Robolectric.buildActivity(UpcomingEventActivity::class.java, Intent(Device.app, UpcomingEventActivity::class.java)).setup().get()
    }

    private fun req(url: String, main: Boolean = true) = Device.request(url, main)

    /**
     * True means the activity took the navigation over; false leaves the WebView to load the URL
     * itself.
     */
    private fun go(url: String) = sw.webViewClient.shouldOverrideUrlLoading(web, req(url))
    private fun back() = a.onBackPressedDispatcher.onBackPressed()
    /**
     * Reports a full load of url, start then finish, so the activity sees url as the page now
     * shown.
     */
    private fun page(url: String) = sw.webViewClient.run { onPageStarted(web, url, null); onPageFinished(web, url) }

    @Test
    fun loadsEventsAndOpensLinksThroughLoadingPage() {
        assertEquals(events, sw.lastLoadedUrl)
        Device.finishPage(web)
        // A link to the blocked video host is swallowed with a toast instead of being loaded.
        assertTrue(go("https://www.aparat.com/v/abc"))
        assertEquals("نمایش لینک‌های آپارات مجاز نیست.", ShadowToast.getTextOfLatestToast())
        assertTrue(go("mailto:a@b.example"))
        // A mailto link goes to an outside app through an intent carrying the same URI, and the
        // WebView stays on the events page.
        assertEquals(Uri.parse("mailto:a@b.example"), shadowOf(a).nextStartedActivity.data)
        assertEquals(events, sw.lastLoadedUrl)
        // An anchor on the page already shown is left to the WebView.
        assertFalse(go("$events#top"))
        val link = "https://app.portal.example/event.php?id=3"
        // Any other page link is handled by first loading a local loading page. The jump to the
        // real link runs from script once that page has finished, within the 800 ms the looper is
        // advanced below.
        assertTrue(go(link))
        val loading = sw.lastLoadedUrl
        Device.app.assets.open(loading.removePrefix("file:///android_asset/")).use { assertTrue(it.read() > 0) }
        sw.webViewClient.onPageStarted(web, loading, null)
        Device.finishPage(web)
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        // JSONObject.quote turns the link into a quoted, escaped JavaScript string literal, so the
        // expected call matches the evaluated script exactly.
        assertEquals("window.location.replace(${JSONObject.quote(link)})", sw.lastEvaluatedJavascript)
        page(link)
        // Once another page is shown, a link back to the events root is also taken over, unlike
        // the anchor case above.
        assertTrue(go(events))
    }

    @Test
    fun offlineOrMainFrameErrorShowsOfflinePage() {
        // Errors in sub-resources such as a script file are ignored; only a main-frame error swaps
        // in the offline page.
        sw.webViewClient.onReceivedError(web, req("https://app.portal.example/a.js", false), null)
        assertEquals(events, sw.lastLoadedUrl)
        sw.webViewClient.onReceivedError(web, req(events), null)
        val offline = sw.lastLoadedUrl
        Device.app.assets.open(offline.removePrefix("file:///android_asset/")).use { assertTrue(it.read() > 0) }
        Device.network(false)
        // Starting while offline goes straight to the same offline asset.
        start()
        assertEquals(offline, sw.lastLoadedUrl)
    }

    @Test
    fun downloadIsEnqueuedWithSessionAndName() {
        CookieManager.getInstance().setCookie("https://app.portal.example", "PHPSESSID=sid-ali-0001")
        val dl = shadowOf(Device.app.getSystemService(DownloadManager::class.java))
        // With an empty content disposition the name comes from the URL, here its last path
        // segment a.pdf.
        sw.downloadListener.onDownloadStart("https://app.portal.example/docs/a.pdf", "UA/1", "", "application/pdf", 9)
        assertEquals(1, dl.requestCount)
        val r = shadowOf(dl.getRequest(0))
        assertEquals("a.pdf", r.title)
        assertTrue(r.destination.path!!.endsWith("/Download/a.pdf"))
        // Header names are lowercased before lookup, so the check does not depend on how the
        // activity cased them.
        val headers = r.requestHeaders.associate { it.first.lowercase() to it.second }
        assertEquals("PHPSESSID=sid-ali-0001", headers["cookie"])
        assertEquals("UA/1", headers["user-agent"])
        assertEquals("دانلود شروع شد...", ShadowToast.getTextOfLatestToast())
        // For a URL like get.php?id=1 the test expects the fallback title downloaded_file rather
        // than a name taken from the path.
        sw.downloadListener.onDownloadStart("https://app.portal.example/get.php?id=1", "UA/1", "", "application/pdf", 9)
        assertEquals("downloaded_file", shadowOf(dl.getRequest(1)).title)
    }

    @Test
    fun fullscreenVideoCoversScreenAndBackRestores() {
        val flags = a.window.decorView.systemUiVisibility
        val hidden = mutableListOf<Int>()
        val video = View(a)
        sw.webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden += 1 })
        assertEquals(View.GONE, web.visibility)
        val box = video.parent as FrameLayout
        assertEquals(a.window.decorView, box.parent)
        assertEquals(Color.BLACK, (box.background as ColorDrawable).color)
        assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // A second custom view while one is showing is refused: its callback fires at once and the
        // first view stays.
        sw.webChromeClient.onShowCustomView(View(a), WebChromeClient.CustomViewCallback { hidden += 2 })
        assertEquals(listOf(2), hidden)
        // Back first leaves fullscreen instead of closing. The first callback runs, the video is
        // detached, the UI flags return to their earlier value and the status bar is set to
        // #F7FAFF.
        back()
        assertFalse(a.isFinishing)
        assertEquals(listOf(2, 1), hidden)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(null, video.parent)
        assertEquals(flags, a.window.decorView.systemUiVisibility)
        assertEquals(Color.parseColor("#F7FAFF"), a.window.statusBarColor)
    }

    @Test
    fun backClosesOnEventsRootElseGoesBack() {
        Device.finishPage(web)
        // On the events root itself, back closes the activity.
        back()
        assertTrue(a.isFinishing)
        start()
        page("$events?id=3")
        sw.setCanGoBack(true)
        back()
        assertEquals(1, sw.goBackInvocations)
        assertFalse(a.isFinishing)
        sw.setCanGoBack(false)
        back()
        assertTrue(a.isFinishing)
        start()
        sw.webViewClient.onReceivedError(web, req(events), null)
        page(sw.lastLoadedUrl)
        sw.setCanGoBack(true)
        back()
        // On the offline page back closes even though the history could go back, so goBack is
        // never called.
        assertEquals(0, sw.goBackInvocations)
        assertTrue(a.isFinishing)
    }
}
