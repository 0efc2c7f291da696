// Stand-in for the device's start of the app (the README's start command): under Robolectric it
// starts the server stand-in, logs the first user of stubs/data.json in as the site would (its
// session cookie), starts the launcher activity from the manifest and prints what the app did.
package ir.zenvatro.sampadius.stubs

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.WorkManager
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        val sid = JSONObject(File(StubServer.dataPath).readText()).getJSONArray("users").getJSONObject(0).getString("sid")
        CookieManager.getInstance().setCookie("https://app.example", "${StubServer.COOKIE}=$sid")
        Device.network()
        Device.bootProcess()
        val activity = Device.launch().get()
        val web = findWebView(activity.window.decorView)!!
        println("Started ${activity.javaClass.simpleName}; its WebView loaded ${shadowOf(web).lastLoadedUrl}")
        for (name in listOf("SampadiusMessageWork", "SampadiusDailyReminder")) {
            WorkManager.getInstance(activity).getWorkInfosForUniqueWork(name).get().forEach {
                println("Scheduled periodic work $name: ${it.tags.sorted()} ${it.state}")
            }
        }
        Device.finishPage(web)
        Device.waitFor(2000) { false }
        Device.scripts(web).filter { it.contains("window.") }.distinct().forEach { println("The page was told: $it") }
    }

    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
