/*
 * Runs the announcement and daily reminder workers once each against the local stub server and
 * checks what they post to the notification manager. The stub server serves a JSON data file, and
 * data() writes an edited copy and points the server at it. tearDown restores the data path, the
 * default time zone and the proxy selector, since all three are global and would leak into the
 * next test.
 */
package ir.zenvatro.sampadius

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.TestWorkerBuilder
import ir.zenvatro.sampadius.stubs.Device
import ir.zenvatro.sampadius.stubs.StubServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app = Device.app
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val nm = shadowOf(manager)
    private val zone = TimeZone.getDefault()
    private val proxies = ProxySelector.getDefault()

    @Before
    fun setUp() {
        StubServer.start()
        // Grants the notification permission so that posting is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        StubServer.dataPath = "stubs/data.json"
        TimeZone.setDefault(zone)
        ProxySelector.setDefault(proxies)
    }

    private fun data(edit: JSONObject.() -> Unit) {
        val f = Files.createTempFile("data", ".json").toFile().apply { deleteOnExit() }
        f.writeText(JSONObject(File("stubs/data.json").readText()).apply(edit).toString())
        StubServer.dataPath = f.path
    }

    private fun announce(ann: JSONObject.() -> Unit = {}): Result {
        data { getJSONObject("announcement").getJSONObject("announcement").ann() }
        // The announcement worker runs through startWork, and the test blocks on its result.
        return TestListenableWorkerBuilder<AnnouncementWorker>(app).build().startWork().get()
    }

    private val Notification.text get() = extras.getString(NotificationCompat.EXTRA_TEXT)

    @Test
    fun announcementIsPostedOncePerContent() {
        assertEquals(Result.success(), announce())
        // The notification is expected under the hash code of the announcement's id string.
        val n = nm.getNotification("ann-7".hashCode())
        assertEquals("New season", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("The new game season starts this week.", n.text)
        assertEquals("Open", n.actions.single().title)
        assertEquals("https://app.example/news.php", shadowOf(n.actions.single().actionIntent).savedIntent.dataString)
        manager.cancelAll()
        announce()
        // The same announcement is not posted again after its notification was dismissed.
        assertEquals(0, nm.size())
        // A changed message counts as new content and is posted again under the same id.
        announce { put("message", "Starts today.") }
        assertEquals("Starts today.", nm.getNotification("ann-7".hashCode()).text)
    }

    @Test
    fun noAnnouncementPostsNothingAndAnUnreachableServerRetries() {
        data { getJSONObject("announcement").put("success", false) }
        assertEquals(Result.success(), TestListenableWorkerBuilder<AnnouncementWorker>(app).build().startWork().get())
        // A blank id posts nothing and still ends in success, as does a reply with success false.
        assertEquals(Result.success(), announce { put("id", " ") })
        assertEquals(0, nm.size())
        // Routes connections through a proxy at local port 1, where the test expects nothing to
        // answer, so the fetch fails and the worker asks for a retry.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 1)))
        assertEquals(Result.retry(), TestListenableWorkerBuilder<AnnouncementWorker>(app).build().startWork().get())
    }

    /** Runs the reminder at local [hour] with [sid]'s session; the day's question as [date] gives it. */
    private fun remind(hour: Int, sid: String, date: (LocalDate) -> LocalDate = { it }): Notification? {
        val utc = java.time.LocalTime.now(ZoneOffset.UTC).hour
        // Picks a zone whose local hour is hour right now. With hour 16 at 10 UTC, (16 - 10 + 36)
        // % 24 - 12 = 6, giving UTC+6. The +36 keeps the operand positive, and the offset always
        // lies between -12 and +11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((hour - utc + 36) % 24 - 12)))
        // LocalDate.now() runs after the zone change, so the question is dated on the shifted
        // local day.
        data { getJSONObject("daily_question").put("date", date(LocalDate.now()).toString()) }
        CookieManager.getInstance().setCookie("https://sampadius.example", "${StubServer.COOKIE}=$sid")
        manager.cancelAll()
        // A direct executor runs the worker on this thread, so any notification is already posted
        // when the result is read.
        TestWorkerBuilder.from(app, DailyReminderWorker::class.java, Executor { it.run() }).build().startWork().get()
        return nm.getNotification(2026)
    }

    @Test
    fun reminderForAnOpenQuestionOnlyInTheDaytime() {
        val n = remind(16, "sid-sara-0002")!!
        assertEquals(DailyQuestionActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // A second run for the same question posts nothing.
        assertEquals(null, remind(16, "sid-sara-0002"))
        // Clearing the app's preferences keeps the remaining cases from being silenced just
        // because a reminder was already sent.
        app.getSharedPreferences("SampadiusPrefs", 0).edit().clear().commit()
        // The other session gets no reminder; the stub server's data decides that session's state.
        assertEquals(null, remind(16, "sid-ali-0001"))
        // A question dated yesterday brings no reminder.
        assertEquals(null, remind(16, "sid-sara-0002") { it.minusDays(1) })
        // At 4 in the morning local time nothing is posted, even for an open question.
        assertEquals(null, remind(4, "sid-sara-0002"))
    }
}
