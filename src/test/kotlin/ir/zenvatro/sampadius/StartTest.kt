/*
 * Checks the app's cold start and its generated view bindings under Robolectric. The first test
 * boots the process through the stub device, launches the manifest's launcher activity, and
 * inspects the page it loaded, the announcement channel and the two unique works. The second test
 * inflates four bindings and binds one to an empty view.
 */
package ir.zenvatro.sampadius

import android.app.NotificationManager
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import ir.zenvatro.sampadius.databinding.ActivityDailyQuestionBinding
import ir.zenvatro.sampadius.databinding.ActivityMainBinding
import ir.zenvatro.sampadius.databinding.ActivityUpcomingEventBinding
import ir.zenvatro.sampadius.databinding.DialogWebviewConfirmBinding
import ir.zenvatro.sampadius.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun homeStartLoadsThePageAndSchedulesTheWorks() {
        // The process start must come first: it runs the manifest's startup provider, which
        // initializes WorkManager before any activity, as Android does.
        Device.bootProcess()
        val activity = Device.launch().get() as HomeActivity

        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val url = shadowOf(activity.findViewById<WebView>(R.id.homeWebView)).lastLoadedUrl
        // The home page carries the installed versionCode in its fragment, for example vc=12 for
        // version code 12. The asset it names must also exist and be non-empty.
        assertEquals("file:///android_asset/home.html#vc=$versionCode", url)
        context.assets.open("home.html").use { assertTrue(it.read() > 0) }
        assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel("sampadius_announcements"))
        val works = WorkManager.getInstance(context)
        // WorkManager tags each request with its worker's class name, so these checks tie each
        // unique work name to the worker it runs.
        assertTrue(works.getWorkInfosForUniqueWork("SampadiusMessageWork").get().single().tags
            .contains(AnnouncementWorker::class.java.name))
        assertTrue(works.getWorkInfosForUniqueWork("SampadiusDailyReminder").get().single().tags
            .contains(DailyReminderWorker::class.java.name))
    }

    @Test
    fun bindingsHoldTheirViewsAndNameAMissingOne() {
        // Inflates under the app theme so the layouts resolve the same theme attributes they get
        // in the running app.
        val inflater = LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_Sampadius))
        assertNotNull(ActivityMainBinding.inflate(inflater).micFab)
        assertNotNull(ActivityDailyQuestionBinding.inflate(inflater).backLoadingLayout)
        assertNotNull(ActivityUpcomingEventBinding.inflate(inflater).webView)
        assertNotNull(DialogWebviewConfirmBinding.inflate(inflater).btnCancel)
        // Binding an empty FrameLayout fails on the first required view it looks up, and the
        // message names that id with the package prefix.
        val message = runCatching { ActivityMainBinding.bind(FrameLayout(context)) }.exceptionOrNull()!!.message
        assertEquals("Missing required view with ID: ${context.packageName}:id/globalNotificationCard", message)
    }
}
