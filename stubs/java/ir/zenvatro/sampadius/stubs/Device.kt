// Stand-in for the Android device that runs the app: under Robolectric it starts the launcher
// activity from the manifest as Android would, plays the part of the network and of the WebView
// engine (which only reports a page's end here), and keeps every script the app evaluates.
package ir.zenvatro.sampadius.stubs

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        synchronized(scripts) { scripts += script.orEmpty() }
        super.evaluateJavascript(script, callback)
    }
}

object Device {
    val app get() = RuntimeEnvironment.getApplication()

    /** Wi-Fi with internet, or no transport at all when [connected] is false. */
    fun network(connected: Boolean = true) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * The process start: Android runs the manifest's InitializationProvider (WorkManager) first.
     * Robolectric keeps classes between tests, so FileProvider's per-process cache of the last
     * test's folders is dropped, as a new process would not have it.
     */
    fun bootProcess() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** Starts the activity that the manifest names as launcher, with the launcher intent. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<Activity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** The WebView engine's part: the page in [view] has finished loading. */
    fun finishPage(view: WebView) {
        val shadow = shadowOf(view)
        shadow.webViewClient.onPageFinished(view, shadow.lastLoadedUrl)
    }

    /** A request as the WebView engine hands it to the app's clients. */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        // Every request here claims a user gesture, no redirect, GET and no headers, whatever the
        // page did. A real WebView reports the actual method, headers, gesture and redirect state.
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun scripts(view: WebView): List<String> =
        (shadowOf(view) as RecordingWebView).scripts.let { synchronized(it) { it.toList() } }

    /** Runs the main looper until [done] holds or [millis] pass, for the app's network threads. */
    fun waitFor(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
