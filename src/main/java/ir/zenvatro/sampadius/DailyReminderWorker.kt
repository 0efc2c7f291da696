/*
 * Reminds the user to answer the daily question, at most once per calendar day, as a WorkManager
 * job. doWork first drops runs outside the daytime hours or on a day already marked as notified.
 * It then asks the server, using the WebView's session cookie, whether a question exists and is
 * still unanswered. Only a yes leads to sendNotification, which checks the notification
 * permission, posts a fixed-id notification opening DailyQuestionActivity, and then stores today's
 * date. Every path returns success, so a negative or failed check is not retried.
 */
package ir.zenvatro.sampadius

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class DailyReminderWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        private const val PREFS_NAME = "SampadiusPrefs"
        private const val KEY_LAST_NOTIFIED_DATE = "last_daily_reminder_date"
        private const val BASE_URL = "https://sampadius.example"
    }

    override fun doWork(): Result {
        // 1. چک کردن ساعت (فقط بین ۱۰ صبح تا ۱۰ شب اعلان بده)
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY) // ساعت ۲۴ ساعته
        // Hour 22 still passes, so reminders can go out from 10:00 through 22:59, while hours 9 or
        // 23 return at once.
        if (hour < 10 || hour > 22) {
            return Result.success()
        }

        // 2. چک تاریخ
        val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastDate = prefs.getString(KEY_LAST_NOTIFIED_DATE, "")
        // Locale.US keeps the date in ASCII digits, so it matches the string that sendNotification
        // stores whatever the device locale.
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        // The date is stored only after a notification is posted, so a day with no question or an
        // answered one is checked again on every run.
        if (lastDate == todayDate) {
            // امروز یادآوری فرستاده شده است
            return Result.success()
        }

        Log.d("TEST_WORKER", "Starting verification...")
        // 3. بررسی وضعیت از API
        val shouldNotify = checkIfUserNeedsReminder()
        Log.d("TEST_WORKER", "Server response: User Needs Reminder? $shouldNotify")

        if (shouldNotify) {
            sendNotification()
            Log.d("TEST_WORKER", "Notification SENT!")
        }else {
            Log.d("TEST_WORKER", "No notification needed (Question answered or no question).")
        }

        return Result.success()
    }

    private fun checkIfUserNeedsReminder(): Boolean {
        try {
            val timestamp = System.currentTimeMillis()
            // The _t value changes with every call, which keeps caches from serving an earlier
            // status.
            val urlStr = "$BASE_URL/api/check_daily_status.php?_t=$timestamp"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000

            // ارسال کوکی سشن (برای شناسایی کاربر)
            val cookieManager = CookieManager.getInstance()
            // The cookie is taken from the WebView store, so the request carries the same session
            // as the pages; without one, no Cookie header is sent.
            val cookie = cookieManager.getCookie(BASE_URL)
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie)
            }
            // ارسال User-Agent سیستم
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent"))

            // Any other response code, an ok flag that is not true, or any exception falls through
            // to false, so no reminder is sent.
            if (conn.responseCode == 200) {
                val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(jsonStr)

                if (json.optBoolean("ok")) {
                    val hasQuestion = json.optBoolean("has_question")
                    val hasAnswered = json.optBoolean("answered")

                    // نیاز به یادآوری داریم اگر:
                    // 1. سوالی وجود داشته باشد
                    // 2. و کاربر هنوز جواب نداده باشد
                    return hasQuestion && !hasAnswered
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun sendNotification() {
        // بررسی مجوز (برای اندروید 13 به بالا)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Returning before the date is stored means a permission granted later that day still
            // allows a reminder.
            if (ActivityCompat.checkSelfPermission(applicationContext, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return // مجوز نداریم، نمایش نده
            }
        }

        // ساخت نوتیفیکیشن سفارشی
        val intent = Intent(applicationContext, DailyQuestionActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The current time in milliseconds, cut to an Int, serves as the request code.
        val requestCode = Date().time.toInt()
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // This posts on the channel that AnnouncementWorker creates, and this worker does not
        // create the channel itself.
        val builder = NotificationCompat.Builder(applicationContext, "sampadius_announcements")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("سوال امروز منتظره! ⏳")
            .setContentText("هنوز به سوال امروز سمپادیوس جواب ندادی.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("کاپیتان! سوال امروز رو از دست نده. بیا حلش کن و امتیاز بگیر 💎"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000)) // ارتعاش قوی

        // The fixed id makes a later reminder replace an earlier one still showing.
        NotificationManagerCompat.from(applicationContext).notify(2026, builder.build())
        applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_NOTIFIED_DATE, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())).apply()
    }
}
