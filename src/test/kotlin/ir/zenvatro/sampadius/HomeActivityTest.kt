/*
 * Robolectric tests for HomeActivity against StubServer. They read the JavaScript the activity
 * evaluates in its WebView through the RecordingWebView shadow and Device.scripts. launch can
 * plant a session cookie, then starts the activity and drives the first page finish, after which
 * background network work posts calls such as updateUser, updateUnreadBadge and showUpdateDialog.
 * Tests either poll for those scripts with Device.waitFor or call settle, which waits for the
 * worker threads and then drains the main looper. data points the server at an edited copy of its
 * JSON, and tearDown restores the default path so later tests see the original data.
 */
package ir.zenvatro.sampadius

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import ir.zenvatro.sampadius.stubs.Device
import ir.zenvatro.sampadius.stubs.RecordingWebView
import ir.zenvatro.sampadius.stubs.StubServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class HomeActivityTest {
    private val app = Device.app
    /**
     * Preferences file the tests read for saved_changelog and last_run_version.
     */
    private val prefs get() = app.getSharedPreferences("SampadiusPrefs", Context.MODE_PRIVATE)
    /**
     * act and wv re-read this controller, so they always refer to the most recent launch.
     */
    private lateinit var home: ActivityController<Activity>
    private val act get() = home.get()
    private val wv get() = act.findViewById<WebView>(R.id.homeWebView)

    @Before
    fun setUp() {
        StubServer.start()
        Device.bootProcess()
        Device.network(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        StubServer.dataPath = "stubs/data.json"
    }

    private fun launch(sid: String? = null) {
        // Sets the cookie on the app.example origin under StubServer.COOKIE, so server requests
        // carry the session.
        sid?.let { CookieManager.getInstance().setCookie("https://app.example", "${StubServer.COOKIE}=$it") }
        home = Device.launch()
        Device.finishPage(wv)
    }

    /**
     * The trailing parenthesis in the match keeps a function name from matching a longer name that
     * starts the same way.
     */
    private fun calls(fn: String) = Device.scripts(wv).filter { "window.$fn(" in it }

    /** Waits until the app's network threads are done and their posts have run. */
    private fun settle() {
        // A thread counts as busy while any of its frames belongs to HomeActivity or one of its
        // nested or anonymous classes, whose names differ only after '$'. Idling afterwards runs
        // whatever those threads posted.
        Device.waitFor { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className.substringBefore('$') == HomeActivity::class.java.name } } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun data(edit: JSONObject.() -> Unit) {
        // Reads the default stubs/data.json, applies edit, writes the result to a temp file
        // deleted when the JVM exits, and points the server at that file.
        val f = Files.createTempFile("data", ".json").toFile().apply { deleteOnExit() }
        f.writeText(JSONObject(File("stubs/data.json").readText()).apply(edit).toString())
        StubServer.dataPath = f.path
    }

    /**
     * A single release entry; force_update is always true here.
     */
    private fun release(code: Int, notes: String) = JSONObject().put("version_code", code)
        .put("download_url", "https://app.example/v$code.apk").put("release_notes", notes).put("force_update", true)

    private fun nav(url: String) = shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, Device.request(url))

    /**
     * Each read removes the next started activity from the shadow's queue, so a second read
     * returns the following one, or null.
     */
    private val started get() = shadowOf(act).nextStartedActivity

    @Test
    fun userAndBadgeComeFromTheServerAndTheBadgeIsPolledWhileResumed() {
        launch("sid-ali-0001")
        // With the session cookie, a user call arrives with name and score, and every badge call
        // carries the server's unread count of 2.
        assertTrue(Device.waitFor { calls("updateUser").any { "updateUser(\"Ali Rezaei\", 1250)" in it } })
        settle()
        assertTrue(calls("updateUnreadBadge").all { "updateUnreadBadge(2)" in it })
        val n = calls("updateUnreadBadge").size
        // Ten seconds of looper time trigger exactly one more badge poll. After pause, thirty more
        // seconds add none, so polling stops while the activity is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(Device.waitFor { calls("updateUnreadBadge").size == n + 1 })
        home.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        settle()
        assertEquals(n + 1, calls("updateUnreadBadge").size)

        // Without a cookie, no updateUser call is made.
        CookieManager.getInstance().removeAllCookies(null)
        launch()
        settle()
        assertTrue(calls("updateUser").isEmpty())
    }

    @Test
    fun newerReleaseIsOfferedAndItsNotesSavedButNotAnEqualOne() {
        // Of releases 1 and 4, only 4 is offered. Its newline becomes <br> in the dialog text,
        // while the raw notes are saved as saved_changelog. replace removes the backslash-escaped
        // slashes that JSON quoting leaves in the URL.
        data { put("releases", org.json.JSONArray().put(release(1, "old")).put(release(4, "Fixes\nNew page"))) }
        launch()
        assertTrue(Device.waitFor { calls("showUpdateDialog").isNotEmpty() })
        assertTrue("showUpdateDialog(\"https://app.example/v4.apk\", \"Fixes<br>New page\", true)" in calls("showUpdateDialog").single().replace("\\/", "/"))
        assertEquals("Fixes\nNew page", prefs.getString("saved_changelog", null))

        // The installed version is 1, so a page finish with only release 1 adds no second dialog;
        // an equal release is not offered.
        data { put("releases", org.json.JSONArray().put(release(1, "same"))) }
        Device.finishPage(wv)
        settle()
        assertEquals(1, calls("showUpdateDialog").size)
    }

    @Test
    fun changelogShowsOnceAfterAnUpdateButNotOnFirstRun() {
        // The first run records last_run_version 1 but shows no changelog.
        launch()
        assertTrue(Device.waitFor { calls("showUpdateDialog").isNotEmpty() })
        assertTrue(calls("showChangelog").isEmpty())
        assertEquals(1, prefs.getInt("last_run_version", 0))

        // After the installed versionCode is raised to 3, two page finishes still give exactly one
        // guarded showChangelog call with the default release notes, and 3 is recorded.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 3
        Device.finishPage(wv)
        Device.finishPage(wv)
        settle()
        assertEquals("if(window.showChangelog) window.showChangelog(\"Bug fixes and a new daily question page\");",
            calls("showChangelog").single())
        assertEquals(3, prefs.getInt("last_run_version", 0))
    }

    /**
     * Checks that the URL is intercepted and launches the expected class, then builds that
     * activity from the intent. It drains any activities the new one started, so later reads of
     * started see only later launches.
     */
    private fun <T : Activity> opens(url: String, cls: Class<T>): T {
        assertTrue(nav(url))
        val i = started
        assertEquals(cls.name, i.component!!.className)
        return Robolectric.buildActivity(cls, i).setup().get().also { generateSequence { started }.count() }
    }

    @Test
    fun navigationOpensTheScreensWithTheirPages() {
        launch()
        opens("app://play", MainActivity1::class.java)
        opens("app://event", UpcomingEventActivity::class.java)
        opens("app://archive", UpcomingEventActivity::class.java)
        val portal = opens("app://portal", WebViewActivity::class.java)
        assertEquals("https://portal.example/index.php", shadowOf(portal.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue("href=\"app://portal\"" in app.assets.open("home.html").reader().readText())
        mapOf("profile" to "account_daily", "friends" to "myfriends", "messages" to "messages",
            "scoreboard" to "scoreboard", "daily" to "dailyquestion", "dashboard" to "dailyquestion").forEach { (h, page) ->
            val daily = opens("app://$h", DailyQuestionActivity::class.java)
            assertEquals("https://app.example/$page.php", daily.intent.getStringExtra("TARGET_URL"))
            assertEquals("https://app.example/$page.php", shadowOf(daily.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        // Foreign hosts go to ACTION_VIEW, including one that mentions app.example only in its
        // path and query. The same-site check therefore compares the host, not the whole string.
        for (x in listOf("https://other.example/x", "https://other.example/app.example?next=app.example")) {
            assertTrue(nav(x))
            started.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(x, it.dataString) }
        }
        assertFalse(nav("https://app.example/news.php"))
        assertFalse(nav("app://nowhere"))
        assertNull(started)
    }

    @Test
    fun updateIsDownloadedThenInstalledThroughTheFileProvider() {
        CookieManager.getInstance().setCookie("https://app.example", "${StubServer.COOKIE}=sid-ali-0001")
        // Points the public Downloads directory at external storage, so the DownloadManager
        // destination and the file the test writes are the same path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        launch()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        // Two downloads are enqueued: an .apk link on the app's host, and startUpdateDownload with
        // an app.example URL. The bridge call with another host and the .apk link on another host
        // add none, so the count is 2.
        assertTrue(nav("https://app.example/v3.apk"))
        (shadowOf(wv).getJavascriptInterface("AndroidAnnc") as HomeActivity.AnncBridge).run {
            startUpdateDownload("https://app.example/get?v=3")
            startUpdateDownload("https://other.example/app.example.apk")
        }
        assertTrue(nav("https://other.example/v3.apk"))
        assertEquals(2, dm.requestCount)
        // Request ids follow enqueue order. Each request carries the APK mime type, the PHPSESSID
        // cookie header and the fixed destination file.
        for ((id, url) in listOf(0L to "https://app.example/v3.apk", 1L to "https://app.example/get?v=3")) {
            val r = shadowOf(dm.getRequest(id))
            assertEquals(url, r.uri.toString())
            assertEquals("application/vnd.android.package-archive", r.mimeType)
            assertTrue(r.requestHeaders.any { it.first == "Cookie" && "PHPSESSID=sid-ali-0001" in it.second })
            assertTrue(r.destination.path!!.endsWith("/Download/Sampadius_Update.apk"))
        }

        // Creates the file a finished download would leave, so completion can hand it to the
        // installer.
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sampadius_Update.apk")
        apk.parentFile!!.mkdirs()
        apk.writeText("apk")
        // Broadcasts completion for an id, then runs the receiver on the main looper.
        fun complete(id: Long) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Discards activities started so far.
        started
        // Completion of id 0, the earlier request, starts nothing. Only id 1, the latest enqueue,
        // opens the installer with a FileProvider content URI and the APK type.
        complete(0)
        assertNull(started)
        complete(1)
        started.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("application/vnd.android.package-archive", it.type)
            assertEquals("content://${app.packageName}.fileprovider/downloads/Sampadius_Update.apk", it.dataString)
        }
        // With the file gone, completion shows a toast instead of starting the installer.
        apk.delete()
        complete(1)
        assertNull(started)
        assertEquals("فایل نصب پیدا نشد", ShadowToast.getTextOfLatestToast())

        // Without install permission, the apk link opens the unknown-sources settings for this
        // package.
        pm.setCanRequestPackageInstalls(false)
        assertTrue(nav("https://app.example/v3.apk"))
        started.let {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }
        pm.setCanRequestPackageInstalls(true)
        // Offline, the link shows a toast and enqueues nothing, so the request count stays 2.
        Device.network(false)
        assertTrue(nav("https://app.example/v3.apk"))
        assertEquals("اینترنت متصل نیست", ShadowToast.getTextOfLatestToast())
        assertEquals(2, dm.requestCount)
    }

    @Test
    fun pageAnnouncementsPostNotificationsWithPermissionOnly() {
        launch()
        val bridge = shadowOf(wv).getJavascriptInterface("AndroidAnnc") as HomeActivity.AnncBridge
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The notification id is the hashCode of the last argument. Title, text and the action's
        // view URL come from the call, on the announcements channel.
        bridge.notify("Hi", "Body", "info", "Open", "https://other.example/a", "a1")
        val n = nm.getNotification("a1".hashCode())
        assertEquals("sampadius_announcements", n.channelId)
        assertEquals("Hi", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Body", n.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("https://other.example/a", shadowOf(n.actions.single().actionIntent).savedIntent.dataString)
        // A null title falls back to a default. A URL without a button label adds no action.
        bridge.notify(null, "B2", null, null, "https://other.example/a", "a2")
        nm.getNotification("a2".hashCode()).let {
            assertEquals("اعلان جدید", it.extras.getString(NotificationCompat.EXTRA_TITLE))
            assertNull(it.actions)
        }
        // Once the permission is denied, notify posts nothing, so only two notifications remain.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.notify("Hi", "Body", "info", null, null, "a3")
        assertEquals(2, nm.size())
        // getVersionCode reports the installed package's versionCode.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionCode, bridge.getVersionCode())
    }

    @Test
    fun backGoesBackInTheWebViewThenCloses() {
        launch()
        // Sends a full back key press, down then up, through dispatchKeyEvent.
        fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { act.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // With history, back calls goBack and keeps the activity. Without history, it finishes
        // without another goBack.
        shadowOf(wv).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertFalse(act.isFinishing)
        shadowOf(wv).setCanGoBack(false)
        back()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertTrue(act.isFinishing)
    }
}
